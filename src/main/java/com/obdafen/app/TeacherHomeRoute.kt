package com.obdafen.app

/**
 * Private top-level enum, so only code in this file can use these routes.
 */
private enum class TeacherHomeRoute { ClassSpark, Schedule, Attendance, Classes, Curriculums }
