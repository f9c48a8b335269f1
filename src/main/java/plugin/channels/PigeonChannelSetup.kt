/*
 * Wires host-side message handlers onto named binary channels for three plugin APIs (path lookup,
 * key-value preferences and URL launching), and gathers small helpers for typeface choice, string
 * building, flag masking, subscription cleanup, template lookup and reading a stored content
 * length. Each setup method builds one BasicMessageChannel per remote method name and pairs it
 * with a codec. Path and preference channels each get their own task queue. Each handler receives
 * the API object plus an index that matches the channel's position, so the order of the blocks and
 * the indices must stay in step. A null API installs null handlers on the same channel names.
 */
package plugin.channels

import messaging.BinaryMessenger
import mediacache.DataSpec
import mediacache.DataSpecWithParams
import pathprovider.PathReplyHandler
import pathprovider.StandardMessageCodec
import pathprovider.PathProviderApi
import sharedpreferences.SharedPreferencesApi
import sharedpreferences.SharedPreferencesCodec
import sharedpreferences.SharedPreferencesReplyHandler
import urllauncher.UrlLauncherCodec
import urllauncher.UrlLauncherReplyHandler
import callbacks.ApiCallback
import callbacks.Disposable
import subscriptions.SubscriptionHost
import messagechannel.BasicMessageChannel
import templates.Template
import templates.TemplateException
import templates.TemplateErrorType
import templateregistry.TemplateRegistry
import typefaces.TypefaceProvider
import divdata.DivData
import strings.StringFormatter
import jsonsource.JsonErrorSource
import logging.SubscriptionLog
import android.graphics.Typeface
import android.util.Log
import java.nio.ByteBuffer
import java.util.regex.Matcher
import org.json.JSONObject

abstract class PigeonChannelSetup {
  companion object {
    /**
     * The method name is used as the log tag and the message is label followed by error, e.g.
     * label "code=" and error 5 give "code=5".
     */
    fun logWarning(error: Int, label: String, method: String) {
      Log.w(method, "$label$error")
    }

    /**
     * Registers seven channels and gives PathReplyHandler the indices 0 through 6 in the order the
     * names appear. Inserting a channel in the middle means renumbering every later index so each
     * name keeps its handler slot.
     */
    fun setupPathProviderChannels(messenger: BinaryMessenger, api: PathProviderApi?) {
      // Each channel asks the messenger for a fresh queue instead of sharing one, so every method
      // name is bound to its own queue.
      val taskQueue = messenger.makeTaskQueue()
      val p14 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.path_provider_android.PathProviderApi.getTemporaryPath",
        StandardMessageCodec.INSTANCE,
        taskQueue,
        1
      )
      // With a null api the channel gets a null handler instead of one built around the api, so
      // the same method is used both with and without an implementation.
      if (api != null) p14.setMessageHandler(PathReplyHandler(api, 0)) else p14.setMessageHandler(null)

      val taskQueue2 = messenger.makeTaskQueue()
      val p24 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.path_provider_android.PathProviderApi.getApplicationSupportPath",
        StandardMessageCodec.INSTANCE,
        taskQueue2,
        1
      )
      if (api != null) p24.setMessageHandler(PathReplyHandler(api, 1)) else p24.setMessageHandler(null)

      val taskQueue3 = messenger.makeTaskQueue()
      val p34 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.path_provider_android.PathProviderApi.getApplicationDocumentsPath",
        StandardMessageCodec.INSTANCE,
        taskQueue3,
        1
      )
      if (api != null) p34.setMessageHandler(PathReplyHandler(api, 2)) else p34.setMessageHandler(null)

      val taskQueue4 = messenger.makeTaskQueue()
      val p44 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.path_provider_android.PathProviderApi.getApplicationCachePath",
        StandardMessageCodec.INSTANCE,
        taskQueue4,
        1
      )
      if (api != null) p44.setMessageHandler(PathReplyHandler(api, 3)) else p44.setMessageHandler(null)

      val taskQueue5 = messenger.makeTaskQueue()
      val p5 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.path_provider_android.PathProviderApi.getExternalStoragePath",
        StandardMessageCodec.INSTANCE,
        taskQueue5,
        1
      )
      if (api != null) p5.setMessageHandler(PathReplyHandler(api, 4)) else p5.setMessageHandler(null)

      val taskQueue6 = messenger.makeTaskQueue()
      val p6 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.path_provider_android.PathProviderApi.getExternalCachePaths",
        StandardMessageCodec.INSTANCE,
        taskQueue6,
        1
      )
      if (api != null) p6.setMessageHandler(PathReplyHandler(api, 5)) else p6.setMessageHandler(null)

      val taskQueue7 = messenger.makeTaskQueue()
      val p7 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.path_provider_android.PathProviderApi.getExternalStoragePaths",
        StandardMessageCodec.INSTANCE,
        taskQueue7,
        1
      )
      if (api != null) p7.setMessageHandler(PathReplyHandler(api, 6)) else p7.setMessageHandler(null)
    }

    /**
     * Registers nine preference channels with indices 0 through 8 in name order, all using
     * SharedPreferencesCodec instead of the standard codec the path channels use.
     */
    fun setupSharedPreferencesChannels(
      messenger: BinaryMessenger,
      api: SharedPreferencesApi?
    ) {
      val taskQueue = messenger.makeTaskQueue()
      val p17 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.remove",
        SharedPreferencesCodec.INSTANCE,
        taskQueue,
        1
      )
      if (api != null) p17.setMessageHandler(SharedPreferencesReplyHandler(api, 0)) else p17.setMessageHandler(null)

      val taskQueue2 = messenger.makeTaskQueue()
      val p26 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setBool",
        SharedPreferencesCodec.INSTANCE,
        taskQueue2,
        1
      )
      if (api != null) p26.setMessageHandler(SharedPreferencesReplyHandler(api, 1)) else p26.setMessageHandler(null)

      val taskQueue3 = messenger.makeTaskQueue()
      val p36 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setString",
        SharedPreferencesCodec.INSTANCE,
        taskQueue3,
        1
      )
      if (api != null) p36.setMessageHandler(SharedPreferencesReplyHandler(api, 2)) else p36.setMessageHandler(null)

      val taskQueue4 = messenger.makeTaskQueue()
      val p46 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setInt",
        SharedPreferencesCodec.INSTANCE,
        taskQueue4,
        1
      )
      if (api != null) p46.setMessageHandler(SharedPreferencesReplyHandler(api, 3)) else p46.setMessageHandler(null)

      val taskQueue5 = messenger.makeTaskQueue()
      val p5 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setDouble",
        SharedPreferencesCodec.INSTANCE,
        taskQueue5,
        1
      )
      if (api != null) p5.setMessageHandler(SharedPreferencesReplyHandler(api, 4)) else p5.setMessageHandler(null)

      val taskQueue6 = messenger.makeTaskQueue()
      val p6 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setEncodedStringList",
        SharedPreferencesCodec.INSTANCE,
        taskQueue6,
        1
      )
      if (api != null) p6.setMessageHandler(SharedPreferencesReplyHandler(api, 5)) else p6.setMessageHandler(null)

      val taskQueue7 = messenger.makeTaskQueue()
      val p7 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setDeprecatedStringList",
        SharedPreferencesCodec.INSTANCE,
        taskQueue7,
        1
      )
      if (api != null) p7.setMessageHandler(SharedPreferencesReplyHandler(api, 6)) else p7.setMessageHandler(null)

      val taskQueue8 = messenger.makeTaskQueue()
      val p8 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.clear",
        SharedPreferencesCodec.INSTANCE,
        taskQueue8,
        1
      )
      if (api != null) p8.setMessageHandler(SharedPreferencesReplyHandler(api, 7)) else p8.setMessageHandler(null)

      val taskQueue9 = messenger.makeTaskQueue()
      val p9 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.getAll",
        SharedPreferencesCodec.INSTANCE,
        taskQueue9,
        1
      )
      if (api != null) p9.setMessageHandler(SharedPreferencesReplyHandler(api, 8)) else p9.setMessageHandler(null)
    }

    /**
     * Registers five URL-launcher channels with indices 0 through 4 in name order. Unlike the
     * other two setups, these pass null for the task queue rather than making one per channel.
     */
    fun setupUrlLauncherChannels(
      messenger: BinaryMessenger,
      api: com.velvovik.adapters.exchange.rendering.sdk.UrlLauncherApi?
    ) {
      val p11 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.canLaunchUrl",
        UrlLauncherCodec.INSTANCE,
        null,
        1
      )
      if (api != null) p11.setMessageHandler(UrlLauncherReplyHandler(api, 0)) else p11.setMessageHandler(null)

      val p22 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.launchUrl",
        UrlLauncherCodec.INSTANCE,
        null,
        1
      )
      if (api != null) p22.setMessageHandler(UrlLauncherReplyHandler(api, 1)) else p22.setMessageHandler(null)

      val p32 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.openUrlInApp",
        UrlLauncherCodec.INSTANCE,
        null,
        1
      )
      if (api != null) p32.setMessageHandler(UrlLauncherReplyHandler(api, 2)) else p32.setMessageHandler(null)

      val p4 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.supportsCustomTabs",
        UrlLauncherCodec.INSTANCE,
        null,
        1
      )
      if (api != null) p4.setMessageHandler(UrlLauncherReplyHandler(api, 3)) else p4.setMessageHandler(null)

      val p5 = BasicMessageChannel(
        messenger,
        "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.closeWebView",
        UrlLauncherCodec.INSTANCE,
        null,
        1
      )
      if (api != null) p5.setMessageHandler(UrlLauncherReplyHandler(api, 4)) else p5.setMessageHandler(null)
    }

    fun validateCallback(div: DivData, callBack: ApiCallback) {}

    /**
     * Picks a face by weight band: 0–349 light, 350–449 regular, 450–599 medium, anything else
     * bold. For example 400 gives regular and 700 gives bold, and a negative weight such as -1
     * also falls through to bold.
     */
    fun selectTypeface(typefaces: TypefaceProvider, weight: Int): Typeface {
      return when {
        weight in 0..349 -> typefaces.getLight()
        weight in 350..449 -> typefaces.getRegular()
        weight in 450..599 -> typefaces.getMedium()
        else -> typefaces.getBold()
      }
    }

    /**
     * Returns normally only for null; any non-null argument, whatever its type, raises
     * ClassCastException.
     */
    fun rejectNonNull(listener: Any?) {
      if (listener != null) throw ClassCastException()
    }

    fun concatFive(
      a: String,
      b: String,
      c: String,
      d: String,
      e: String
    ): String = a + b + c + d + e

    /**
     * Joins the four parts in argument order, so ("a","b","c","d") gives "abcd".
     */
    fun concatFour(a: String, b: String, c: String, d: String): String {
      val sb = StringBuilder(a)
      sb.append(b).append(c).append(d)
      return sb.toString()
    }

    /**
     * The char goes last even though it is the first parameter: ('!', "a", "b") gives "ab!".
     */
    fun concatWithChar(value: Char, sb: String, text: String): String {
      val b = StringBuilder(sb)
      b.append(text).append(value)
      return b.toString()
    }

    /**
     * ORs the three inputs and always sets bit 0x80. For example 1, 2 and 4 give 0x87, which is
     * 135.
     */
    fun combineFlags(d: Int, e: Int, a: Int): Int = d or e or a or 0x80

    /**
     * Skips both null and the Disposable.NONE sentinel, which is compared by identity, so only
     * real disposables reach the host's collection.
     */
    fun addSubscription(host: SubscriptionHost, disposable: Disposable?) {
      if (disposable == null || disposable === Disposable.NONE) return
      host.subscriptions.add(disposable)
    }

    /**
     * Every subscription is closed before the collection is emptied. If any close throws, the
     * clear is not reached and the remaining entries stay in place.
     */
    fun closeSubscriptions(host: SubscriptionHost) {
      for (sub in host.subscriptions) {
        sub.close()
      }
      host.subscriptions.clear()
    }

    /**
     * The int sits between the two strings: (3, "x=", ";") gives "x=3;". The builder is returned
     * so callers can keep appending.
     */
    fun createBuilder(item: Int, f: String, g: String): StringBuilder {
      val sb = StringBuilder(f)
      sb.append(item).append(g)
      return sb
    }

    /**
     * Null parts are appended as the text "null" by StringBuilder, so a missing name shows up
     * literally in the result.
     */
    fun createBuilderFromStrings(
      a: String,
      name: String?,
      label: String?,
      key: String?,
      value: String?
    ): StringBuilder {
      val sb = StringBuilder(a)
      sb.append(name).append(label).append(key).append(value)
      return sb
    }

    /**
     * The order is method, asString, locale, then the int field, then event, so the number lands
     * fourth rather than first.
     */
    fun createBuilderWithParts(
      field: Int,
      method: String,
      asString: String,
      locale: String,
      event: String
    ): StringBuilder {
      val sb = StringBuilder(method)
      sb.append(asString).append(locale).append(field).append(event)
      return sb
    }

    /**
     * Appends lowercase hex without a prefix; negative values show their two's-complement form,
     * e.g. 255 gives "ff" and -1 gives "ffffffff". The caller's builder keeps the appended text.
     */
    fun appendHex(value: Int, sb: StringBuilder): String {
      sb.append(Integer.toHexString(value))
      return sb.toString()
    }

    /**
     * Like the other append helpers taking a builder, this mutates the caller's StringBuilder and
     * returns a snapshot, so repeated calls on the same builder accumulate text.
     */
    fun appendFourStrings(
      sb: StringBuilder,
      message: String,
      event: String,
      bloc: String,
      methodName: String
    ): String {
      sb.append(message)
      sb.append(event)
      sb.append(bloc)
      sb.append(methodName)
      return sb.toString()
    }

    /**
     * Produces h, then the number, then src: (7, "n=", "px") gives "n=7px".
     */
    fun concatWithInt(e: Int, h: String, src: String): String {
      val sb = StringBuilder(h)
      sb.append(e).append(src)
      return sb.toString()
    }

    fun appendIntAndString(
      sb: StringBuilder,
      entryIndex: Int,
      data: String
    ): String {
      sb.append(entryIndex).append(data)
      return sb.toString()
    }

    /**
     * The format argument is the radix passed to Integer.parseInt, so group text "ff" with 16
     * gives 255. A group that did not match fails on the non-null assertion, and non-numeric text
     * throws NumberFormatException.
     */
    fun parseGroupInt(matcher: Matcher, group: Int, format: Int): Int {
      val g = matcher.group(group)!!
      return Integer.parseInt(g, format)
    }

    fun appendThreeStrings(
      sb: StringBuilder,
      first: String,
      second: String,
      third: String
    ): String {
      sb.append(first).append(second).append(third)
      return sb.toString()
    }

    fun appendLongAndString(
      sb: StringBuilder,
      value: Long,
      text: String
    ): String {
      sb.append(value).append(text)
      return sb.toString()
    }

    /**
     * The result is c, a, d, b in that order, so (2, 3, "(", ",") gives "(2,3".
     */
    fun formatIntPair(a: Int, b: Int, c: String, d: String): String {
      val sb = StringBuilder(c)
      sb.append(a).append(d).append(b)
      return sb.toString()
    }

    /**
     * Returns the registered template for the id. When none is registered, it throws a
     * missing-template error whose message quotes the id, e.g. "Template 'card' is missing!", and
     * which carries the source JSON wrapped as the error source.
     */
    fun getTemplate(
      templates: TemplateRegistry,
      id: String,
      json: JSONObject
    ): Template {
      return templates.get(id)
        ?: throw TemplateException(
          TemplateErrorType.MISSING_TEMPLATE,
          StringFormatter.concat("Template '", id, "' is missing!"),
          null,
          JsonErrorSource(json),
          androidx.appcompat.app.a_2.H0(json),
          4
        )
    }

    /**
     * Appends the count and then the char, so an existing "x" with 3 and ':' becomes "x3:".
     */
    fun appendIntAndChar(sb: StringBuilder, count: Int, pos: Char): String {
      sb.append(count)
      sb.append(pos)
      return sb.toString()
    }

    /**
     * The request string is passed as the first argument and the message is k followed by j, e.g.
     * "retry" and 2 give "retry2".
     */
    fun logInfo(j: Int, k: String, request: String) {
      SubscriptionLog.log(request, k + j)
    }

    /**
     * Keeps only bits 0x100 and 0x80 of the input, e.g. 0x1C0 gives 0x180 and 0x40 gives 0.
     */
    fun maskFlags180(errorCode: Int): Int = errorCode and 0x180

    /**
     * Keeps only bit 0x40, so the result is either 0 or 0x40.
     */
    fun maskFlags40(errorCode: Int): Int = errorCode and 0x40

    /**
     * Throws ClassCastException if the spec is not a DataSpecWithParams, and returns -1 when no
     * bytes are stored under the "exo_len" key.
     */
    fun getContentLength(dataSpec: DataSpec): Long {
      val spec = dataSpec as DataSpecWithParams
      // The stored bytes are read by ByteBuffer as a big-endian long from their first eight bytes,
      // so fewer than eight bytes makes the read throw BufferUnderflowException.
      val bytes = spec.params["exo_len"] as ByteArray?
      return if (bytes != null) ByteBuffer.wrap(bytes).long else -1L
    }
  }
}
