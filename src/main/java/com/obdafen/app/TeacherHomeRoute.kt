package com.obdafen.app

/**
 * Internal, so the dashboard in other files can use these routes.
 */
internal enum class TeacherHomeRoute { ClassSpark, Schedule, Attendance, Classes, Curriculums }
