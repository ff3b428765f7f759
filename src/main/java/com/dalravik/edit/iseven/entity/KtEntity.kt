/*
 * Extension that launches a suspending block on the IO dispatcher, returning its Job.
 */
package com.dalravik.edit.iseven.entity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchIO(block: suspend () -> Unit): Job =
    launch(context = Dispatchers.IO) { block() }
