/*
 * Holds fixed pool limits: five idle connections, each kept alive five of the given unit, stored
 * in nanoseconds.
 */
package pooling

import scheduling.TaskRunner
import java.util.concurrent.TimeUnit

// Up to 5 idle connections, each kept alive 5 units.
class ConnectionPool(@JvmField val taskRunner: TaskRunner, timeUnit: TimeUnit) {
    @JvmField val maxIdleConnections = 5
    @JvmField val keepAliveNanos = timeUnit.toNanos(5)
}
