package uk.jj.shelfmark.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Passes each value on, then waits ms before taking the next one.
class SteadyFlowCollector<T>(
	private val collector: FlowCollector<T>,
	private val ms: Long,
) : FlowCollector<T> {
	override suspend fun emit(value: T) {
		collector.emit(value)
		// The wait follows emit, so the first value is passed on without delay.
		delay(ms)
	}
}
