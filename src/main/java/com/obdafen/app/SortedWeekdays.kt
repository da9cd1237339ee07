package com.obdafen.app

// Day 0 (Sunday) is ordered after the other weekdays.
internal fun <T> sortedWeekdays(days: List<Pair<Int, T>>) =
    days.sortedBy {
        // Keys are 1..6 then 7, so days [0, 3, 1] sort as 1, 3, 0.
        if (it.first == 0) 7 else it.first
    }
