/*
 * Adapts Subs.ensureIds to a no-argument function so it can be passed as a task.
 */
package com.calmelix.app

class EnsureSubsIds : () -> Unit {
    override fun invoke() {
        Subs.ensureIds()
    }
}
