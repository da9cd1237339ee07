package com.obdafen.app

data class AssignablePerson(val id: String, val name: String, val role: String)
