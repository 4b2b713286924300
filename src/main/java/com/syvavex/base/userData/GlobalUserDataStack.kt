/*
 * Process-wide single instance, created lazily on first access to instance.
 */
package com.syvavex.base.userData

class GlobalUserDataStack {
	companion object {
		val instance: GlobalUserDataStack by lazy { GlobalUserDataStack() }
	}
}
