package flutterbridge

import com.velvovik.plugin.flutter.bridge.ConsentFlowMethodHandler

// The Flutter plugin's dismiss listener of one consent flow.
class ConsentFlowListener(@JvmField val handler: ConsentFlowMethodHandler, @JvmField val flowId: String)
