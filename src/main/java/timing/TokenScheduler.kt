package timing

import android.os.Handler

// Callbacks are posted with handler.postAtTime(r, token, time) and removed by token.
class TokenScheduler(val handler: Handler)
