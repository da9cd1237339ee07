package com.obdafen.app

data class DirectoryOption(val id: String, val name: String)
