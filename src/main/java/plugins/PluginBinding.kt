package plugins

// The Localization / ProcessText channel: plugin is a LocalizationProvider or a ProcessTextHandler, null = no handler.
class PluginBinding(@JvmField var plugin: Any?)
