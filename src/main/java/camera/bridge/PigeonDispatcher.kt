/*
 * Routes calls from several callback interfaces through one class that holds a target object and
 * an integer call id. For `onMessage`, `invoke` and `onReply`, the call id picks a behaviour, and
 * that behaviour casts `target` to the type it needs. If the id and target do not match, the cast
 * throws `ClassCastException`. Most message handlers follow the same steps: read positional
 * arguments from a list, register or change an object inside a try, wrap the outcome with
 * `CodecUtils.ok` or an error wrapper, and pass it to the reply. A permission request builds a
 * second dispatcher with id 23, so its result comes back through `onReply` to a `ResultHandler`.
 * The remaining overrides ignore the call id and only use `target`.
 */
package camera.bridge

import adconsent.ConsentHost
import ads.AdErrors
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Display
import android.view.WindowManager
import billing.BillingOutcome
import callbacks.PermissionCallback
import camera.source.CameraLimits
import camera.source.CameraSource
import camera2.Camera2ControlImpl
import camera2.PermissionBinding
import camerax.AudioHost
import camerax.CameraApi
import camerax.CameraHost
import camerax.CameraHostListener
import camerax.CameraHostObserver
import camerax.CameraInfoHost
import camerax.ChannelError
import camerax.ExposureHost
import camerax.IdentifierHolder
import camerax.LiveDataWrapper
import camerax.PermissionsError
import camerax.PermissionsListener
import camerax.ResultCallbackAdapter
import camerax.SizeWrapper
import camerax.SystemServices
import channels.MessageHandler
import channels.ResultHandler
import checks.Checks
import codec.CodecUtils
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.unity3d.ads.metadata.MetaData
import compat.PermissionCompat
import components.ProxyLoader
import components.ServiceKey
import core.CameraInfoHandle
import core.ControlHandle
import errors.ConnectionErrors
import events.CallbackInvoker
import extensions.CameraProvider
import extensions.ExtensionCallback
import futures.DataResult
import futures.FutureCompleter
import imaging.ImageSettings
import loading.Loader
import loading.LoaderTask
import messages.ErrorReply
import messages.PurchaseUpdate
import metering.DisplaySurface
import playback.CameraState
import playback.CameraStateSource
import player.CameraCallbacks
import player.CameraRequest
import player.CameraRequestUpdate
import player.CameraStateValue
import plugin.DefaultExtensions
import plugin.PositionCallback
import plugin.Reply
import purchases.PurchaseHost
import registry.ComponentRegistry
import replies.ReplyTarget
import results.ChannelErrors
import settings.CameraSettings
import tracking.UpdateNotifier
import unityconsent.UnityConsentErrors
import unityconsent.UnityConsentHost
import video.RecordingRequest
import java.util.concurrent.Executor

/**
 * Shared implementation of several callback interfaces.
 *
 * @property target The object the selected behaviour works on.
 * @property callId Selects which behaviour a callback runs.
 */
class PigeonDispatcher(
    @JvmField val target: Any?,
    @JvmField val callId: Int,
) : CallbackInvoker,
    DataResult,
    OnSuccessListener<Any?>,
    OnFailureListener,
    MessageHandler,
    ResultHandler,
    ExtensionsFactory,
    ProxyLoader {
    /**
     * Takes the `source` argument only to fit this constructor shape. It discards it, so the
     * instance is the same as one built from `target` and `callId` alone.
     */
    constructor(
        @Suppress("UNUSED_PARAMETER") source: CameraStateSource,
        target: Any?,
        callId: Int,
    ) : this(target, callId)

    /**
     * Encodes [result] into an [ErrorReply] and hands it to the [ReplyTarget] in [target].
     */
    fun sendError(result: BillingOutcome) {
        // Uses the encoded form of the outcome as the reply's code. `target` must hold a
        // `ReplyTarget`, or the cast on the send line throws.
        val error = CodecUtils.encode(result)

        val errorReply =
            ErrorReply().apply {
                code = error
                message = ""
            }

        (target as ReplyTarget).send(errorReply)
    }

    /**
     * Each message handler casts `target` and `message` before entering its try block. A cast
     * failure there therefore propagates to the caller instead of being sent as an error reply.
     */
    override fun onMessage(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        // Ids 11 to 22 and 24 map to named handlers. Every other id, including 23 and 25, falls
        // through to the Unity consent handler. For example, callId 30 stores a Unity consent
        // flag.
        when (callId) {
            11 -> handleClear(reply)
            12 -> handleCreateObserver(message, reply)
            13 -> handleCreateCamera2Control(message, reply)
            14 -> handleCreateSensorOrientationKey(message, reply)
            15 -> handleCreateRange(message, reply)
            16 -> handleCreateAeLockKey(message, reply)
            17 -> handleCreateDisplaySurface(message, reply)
            18 -> handleRemoveObservers(message, reply)
            19 -> handleWithAudio(message, reply)
            20 -> handleCreateSize(message, reply)
            21 -> handleRequestPermissions(message, reply)
            22 -> handleCreateListener(message, reply)
            24 -> handleConfigureApplovin(message, reply)
            else -> handleConfigureUnity(message, reply)
        }
    }

    /**
     * Ids 0 and 1 forward `target` to the listener's request callbacks, and id 5 does nothing. Any
     * other id, such as 3, assigns `target` as the listener's state value, so `target` must be a
     * `CameraStateValue` in that case.
     */
    override fun invoke(listener: Any?) {
        when (callId) {
            0 -> (listener as CameraCallbacks).onRequest(target as CameraRequest)
            1 -> (listener as CameraCallbacks).onRequestUpdate(target as CameraRequestUpdate)
            // Nothing to forward for this event.
            5 -> Unit
            else -> (listener as CameraState).stateValue = target as CameraStateValue
        }
    }

    /**
     * Id 10 handles a strong-reference removal reply, and id 23 hands the result on to the
     * [ResultHandler] in target. Every other id is treated as a purchases-updated reply.
     */
    override fun onReply(result: Any?) {
        when (callId) {
            10 -> handleRemoveStrongReferenceReply(result)
            23 -> (target as ResultHandler).onReply(result)
            else -> handlePurchasesUpdatedReply(result)
        }
    }

    /**
     * Clears every instance tracked by the [CameraApi] in [target].
     */
    private fun handleClear(reply: Reply<Any?>) {
        // Empties the four collections in this order. If one `clear()` throws, the collections
        // before it stay cleared and the exception is sent back as an error reply.
        val cameraApi = target as CameraApi
        val wrapped =
            try {
                // Drop every tracked instance
                cameraApi.identifiers.clear()
                cameraApi.strongInstances.clear()
                cameraApi.weakInstances.clear()
                cameraApi.addedIdentifiers.clear()

                CodecUtils.ok(null)
            } catch (e: Throwable) {
                ChannelErrors.wrapError(e)
            }
        reply.send(wrapped)
    }

    /**
     * Registers a new [CameraHostObserver] under the identifier in [message].
     */
    private fun handleCreateObserver(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        val host = target as CameraHost
        // The message must be a list whose first element is a `Long` identifier. Any other shape
        // fails here, before the try block.
        val instanceId = (message as List<Any?>)[0] as Long

        val wrapped =
            try {
                // The new observer is built around the same host it is registered under, so later
                // callbacks can reach that host.
                host.pigeonRegistrar.instanceManager.addInstance(CameraHostObserver(host), instanceId)
                CodecUtils.ok(null)
            } catch (e: Throwable) {
                ChannelErrors.wrapError(e)
            }
        reply.send(wrapped)
    }

    /**
     * Registers the Camera2 control behind the given control under the identifier in [message].
     */
    private fun handleCreateCamera2Control(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        val host = target as CameraInfoHost
        val args = message as List<Any?>
        val instanceId = args[0] as Long
        // The control arrives as the second list element. Element 0 carries the identifier to
        // register under.
        val control = args[1] as ControlHandle

        val wrapped =
            try {
                val camera = host.pigeonRegistrar.instanceManager
                val controlImplementation = control.implementation()

                // Verify the control is backed by a Camera2 implementation
                Checks.checkArgument(
                    "CameraControl doesn't contain Camera2 implementation.",
                    controlImplementation is Camera2ControlImpl,
                )

                // This cast is only reached after `checkArgument` passes. A control that is not
                // backed by Camera2 throws inside the try and comes back as an error reply
                // instead.
                camera.addInstance((controlImplementation as Camera2ControlImpl).camera2Control, instanceId)
                CodecUtils.ok(null)
            } catch (e: Throwable) {
                ChannelErrors.wrapError(e)
            }
        reply.send(wrapped)
    }

    /**
     * Registers the sensor orientation key under the identifier in [message].
     */
    private fun handleCreateSensorOrientationKey(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        val host = target as CameraHost
        val instanceId = (message as List<Any?>)[0] as Long

        val wrapped =
            try {
                // Registers the characteristics key itself, not a value read from a camera. The
                // other side can then refer to that key by identifier.
                host.pigeonRegistrar.instanceManager.addInstance(
                    CameraCharacteristics.SENSOR_ORIENTATION,
                    instanceId,
                )
                CodecUtils.ok(null)
            } catch (e: Throwable) {
                ChannelErrors.wrapError(e)
            }
        reply.send(wrapped)
    }

    /**
     * Registers a [Range] built from the bounds in [message].
     */
    private fun handleCreateRange(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        val host = target as ExposureHost
        val args = message as List<Any?>
        val instanceId = args[0] as Long
        val min = args[1] as Long
        val max = args[2] as Long

        val wrapped =
            try {
                // Both bounds are narrowed from `Long` to `Int`, so out-of-range values wrap; for
                // example, 4294967297 becomes 1. Android's `Range` rejects a lower bound above the
                // upper one, so min 30 with max 15 throws inside the try and is replied as an
                // error.
                host.pigeonRegistrar.instanceManager.addInstance(
                    Range(min.toInt(), max.toInt()),
                    instanceId,
                )
                CodecUtils.ok(null)
            } catch (e: Throwable) {
                ChannelErrors.wrapError(e)
            }
        reply.send(wrapped)
    }

    /**
     * Registers the auto-exposure lock key under the identifier in [message].
     */
    private fun handleCreateAeLockKey(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        val host = target as CameraInfoHost
        val instanceId = (message as List<Any?>)[0] as Long

        val wrapped =
            try {
                host.pigeonRegistrar.instanceManager.addInstance(
                    CaptureRequest.CONTROL_AE_LOCK,
                    instanceId,
                )
                CodecUtils.ok(null)
            } catch (e: Throwable) {
                ChannelErrors.wrapError(e)
            }
        reply.send(wrapped)
    }

    /**
     * Registers a [DisplaySurface] for the current display, camera info and size in [message].
     */
    private fun handleCreateDisplaySurface(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        val host = target as CameraHost
        val args = message as List<Any?>
        val instanceId = args[0] as Long
        val info = args[1] as CameraInfoHandle
        // Width and height arrive as doubles and are narrowed to floats for the surface.
        val width = (args[2] as Double).toFloat()
        val height = (args[3] as Double).toFloat()

        val wrapped =
            try {
                val registrar = host.pigeonRegistrar
                val camera = registrar.instanceManager
                val context = registrar.context as Context

                // On Android R and later the display comes from the context itself. Older versions
                // read the default display from the window manager service.
                val display: Display? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        context.display
                    } else {
                        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                    }
                // A missing display becomes an `IllegalStateException`, which the catch turns into
                // an error reply rather than registering a surface without a display.
                if (display == null) {
                    throw IllegalStateException("A Display could not be retrieved.")
                }

                camera.addInstance(DisplaySurface(display, info, width, height), instanceId)
                CodecUtils.ok(null)
            } catch (e: Throwable) {
                ChannelErrors.wrapError(e)
            }
        reply.send(wrapped)
    }

    /**
     * Removes the observers of the [LiveDataWrapper] in [message].
     */
    private fun handleRemoveObservers(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        val host = target as CameraInfoHost
        val liveData = (message as List<Any?>)[0] as LiveDataWrapper

        val wrapped =
            try {
                // Delegates to the host. Any exception it throws is caught and returned as an
                // error reply.
                host.removeObservers(liveData)
                CodecUtils.ok(null)
            } catch (e: Throwable) {
                ChannelErrors.wrapError(e)
            }
        reply.send(wrapped)
    }

    /**
     * Sets up audio on the recording in [message] and sends the recording back.
     */
    private fun handleWithAudio(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        val args = message as List<Any?>
        val pendingRecording = args[0] as RecordingRequest
        val startMuted = args[1] as Boolean
        val audioHost = target as AudioHost

        val wrapped =
            try {
                // Audio starts unmuted only when not asked to be muted and the permission is granted
                if (!startMuted &&
                    PermissionCompat.checkSelfPermission(
                        audioHost.pigeonRegistrar.context as Context,
                        Manifest.permission.RECORD_AUDIO,
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    pendingRecording.withAudio(false)
                } else {
                    pendingRecording.withAudio(true)
                }
                // The success reply carries the same recording object that was passed in, after
                // its audio setting has been changed.
                CodecUtils.ok(pendingRecording)
            } catch (e: Throwable) {
                ChannelErrors.wrapError(e)
            }
        reply.send(wrapped)
    }

    /**
     * Registers a [SizeWrapper] for the size in [message].
     */
    private fun handleCreateSize(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        val host = target as CameraHost
        val args = message as List<Any?>
        val instanceId = args[0] as Long
        val size = args[1] as Size

        val wrapped =
            try {
                // Wraps the `Size` before registering, so the wrapper rather than the raw `Size`
                // is stored under the identifier.
                host.pigeonRegistrar.instanceManager.addInstance(SizeWrapper(size), instanceId)
                CodecUtils.ok(null)
            } catch (e: Throwable) {
                ChannelErrors.wrapError(e)
            }
        reply.send(wrapped)
    }

    /**
     * Requests the camera permission, and the audio permission when asked for.
     */
    private fun handleRequestPermissions(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        val args = message as List<Any?>
        val systemServices = args[0] as SystemServices
        val recordAudio = args[1] as Boolean

        // The adapter holds `reply`. Because the nested dispatcher uses id 23, its `onReply` casts
        // the adapter to `ResultHandler` and forwards the result, which is how the outcome reaches
        // `reply`.
        val pendingCallback = ResultCallbackAdapter(reply, 8)
        val resultDispatcher = PigeonDispatcher(pendingCallback, 23)

        val registrarInstance = systemServices.host.pigeonRegistrar
        val context = registrarInstance.context
        // This check sits outside any try block. A non-Activity context makes the exception escape
        // this method, and the method itself sends no reply.
        if (context !is Activity) {
            throw IllegalStateException("Activity must be set to request camera permissions.")
        }
        val activity = context

        val registrar = registrarInstance.permissionRegistrar
        val callback = Registrar(resultDispatcher, 23)
        val requestState = systemServices.permissionState

        // There are three outcomes. A request already in progress delivers an error. All needed
        // permissions already granted delivers null. Otherwise a system request starts. For
        // example, with `recordAudio` false and camera granted, null is delivered without checking
        // audio.
        if (requestState.inProgress) {
            // Only one request may run at a time
            callback.deliver(
                PermissionsError(
                    "CameraPermissionsRequestOngoing",
                    "Another request is ongoing and multiple requests cannot be handled at once.",
                ),
            )
        } else if (PermissionCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED &&
            (
                !recordAudio ||
                    PermissionCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.RECORD_AUDIO,
                    ) == PackageManager.PERMISSION_GRANTED
            )
        ) {
            // A null delivery signals that nothing needed to be requested.
            callback.deliver(null)
        } else {
            // The listener receives the shared request state together with the callback, so the
            // eventual permission result is handled with access to both.
            val permissionsListener =
                PermissionsListener(
                    PermissionCallback(
                        16,
                        requestState,
                        callback,
                    ),
                )

            (registrar.target as PermissionBinding).addResultListener(permissionsListener)

            // The flag is set after the listener is added and before the request is issued. A
            // second call arriving before the result is rejected by the in-progress check above.
            requestState.inProgress = true

            PermissionCompat.requestPermissions(
                activity,
                if (recordAudio) {
                    // Audio permission is requested alongside the camera only when `recordAudio`
                    // is true. Otherwise the array holds just the camera permission.
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                    )
                } else {
                    arrayOf(Manifest.permission.CAMERA)
                },
                9796,
            )
        }
    }

    /**
     * Registers a new [CameraHostListener] under the identifier in [message].
     */
    private fun handleCreateListener(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        val host = target as CameraHost
        val instanceId = (message as List<Any?>)[0] as Long

        val wrapped =
            try {
                // Follows the same pattern as observer creation. The listener is built around the
                // host it is registered under.
                host.pigeonRegistrar.instanceManager.addInstance(CameraHostListener(host), instanceId)
                CodecUtils.ok(null)
            } catch (e: Throwable) {
                ChannelErrors.wrapError(e)
            }
        reply.send(wrapped)
    }

    /**
     * Stores the consent flag from [message] in the Unity Ads metadata.
     */
    private fun handleConfigureUnity(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        // Errors here are wrapped by the Unity consent error helper rather than the channel
        // helper, so failures use that module's error format.
        val consentHost = target as UnityConsentHost
        val consent = (message as List<Any?>)[0] as Boolean

        val wrapped =
            try {
                // Reading the context fails while it is unset; that error is sent back too
                val metaData = MetaData(consentHost.context)
                // Writes the flag under `privacy.consent`. The following `commit()` applies it;
                // without that call the set value stays only on this metadata object.
                metaData.set("privacy.consent", consent)
                metaData.commit()
                CodecUtils.ok(null)
            } catch (throwable: Throwable) {
                UnityConsentErrors.wrapError(throwable)
            }
        reply.send(wrapped)
    }

    /**
     * Passes the consent flag from [message] to AppLovin.
     */
    private fun handleConfigureApplovin(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        // Failures are wrapped by the ad error helper, so this reply uses a different error format
        // from the camera handlers.
        val consentHost = target as ConsentHost
        val consent = (message as List<Any?>)[0] as Boolean

        val wrapped =
            try {
                // Reading the context fails while it is unset; that error is sent back too
                AppLovinPrivacySettings.setHasUserConsent(consent, consentHost.context)
                CodecUtils.ok(null)
            } catch (throwable: Throwable) {
                AdErrors.wrapError(throwable)
            }
        reply.send(wrapped)
    }

    /**
     * Reports a failed purchases-updated call to the [PurchaseHost] in [target].
     */
    private fun handlePurchasesUpdatedReply(message: Any?) {
        // A list with more than one entry is reported as an error with code, details and message.
        // Note that `PurchaseUpdate` takes them in that order, not the list's order. A non-list
        // reply is reported as a connection error naming the callback channel. A list of zero or
        // one entries reports nothing.
        val purchaseHost = target as PurchaseHost
        if (message is List<*>) {
            if (message.size > 1) {
                val errorCode = message[0] as String?
                val errorMessage = message[1] as String?
                val errorDetails = message[2]
                purchaseHost.report(PurchaseUpdate(errorCode, errorDetails, errorMessage))
            }
        } else {
            purchaseHost.report(
                ConnectionErrors.create("dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.onPurchasesUpdated"),
            )
        }
    }

    /**
     * Logs a failed removal of a strong reference.
     */
    private fun handleRemoveStrongReferenceReply(result: Any?) {
        // Both branches fail through `ChannelErrors` and log the same line that includes this
        // identifier. Only the error contents differ: fields from the reply, or a fixed
        // channel-error naming the removal channel.
        val identifier = (target as IdentifierHolder).identifier
        if (result is List<*>) {
            if (result.size > 1) {
                val errorCode = result[0] as String
                val errorMessage = result[1] as String
                val errorDetails = result[2] as String?
                ChannelErrors.fail(ChannelError(errorCode, errorMessage, errorDetails))
                Log.e(
                    "PigeonProxyApiRegistrar",
                    "Failed to remove Dart strong reference with identifier: " + identifier,
                )
            }
        } else {
            val error =
                ChannelError(
                    "channel-error",
                    "Unable to establish connection on channel: " +
                        "'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.",
                    "",
                )
            ChannelErrors.fail(error)
            Log.e(
                "PigeonProxyApiRegistrar",
                "Failed to remove Dart strong reference with identifier: " + identifier,
            )
        }
    }

    /**
     * Ignores `callId`. It builds the source from the registry's context, the persistence key of
     * the registered settings, the full set of limits, a provider for image settings, and an
     * executor looked up by the `ServiceKey` held in `target`.
     */
    override fun create(registry: ComponentRegistry): Any =
        CameraSource(
            registry.get(Context::class.java) as Context,
            (
                registry.get(CameraSettings::class.java)
                    as CameraSettings
            ).persistenceKey(),
            registry.setOf(CameraLimits::class.java),
            registry.getProvider(ImageSettings::class.java),
            registry.getQualified(target as ServiceKey) as Executor,
        )

    /**
     * Submits the task to the loader's own executor and returns the label at once. The completer
     * is finished later, when the task runs on that executor.
     */
    override fun startLoad(completer: FutureCompleter): Any {
        val loader = target as Loader
        loader.settings.executor.execute(
            LoaderTask(loader, completer, 0),
        )
        return "fetchData"
    }

    /**
     * Ignores the exception's contents, logs a fixed message, and passes code 2 to the position
     * callback in `target`.
     */
    override fun onFailure(exception: Exception) {
        Log.e("Geolocator", "Error trying to get last the last known GPS location")
        (target as PositionCallback).onError(2)
    }

    /**
     * Ignores `result` and delivers the value the notifier already holds as pending.
     */
    override fun onSuccess(result: Any?) {
        val notifier = target as UpdateNotifier
        notifier.deliver(notifier.pendingValue)
    }

    override fun createExtensions(
        mainHandler: Handler,
        firstListener: ExtensionListener,
        secondListener: ExtensionListener,
        thirdListener: ExtensionListener,
        fourthListener: ExtensionListener,
    ): Array<Extension?> {
        // `target` must be a `CameraProvider`. Its source builds the default set, and the provider
        // itself backs the appended callback.
        val cameraProvider = target as CameraProvider

        // The four listeners and the handler are passed through unchanged, so the default
        // extensions keep their usual wiring.
        val originalExtensions =
            DefaultExtensions(cameraProvider.source)
                .createExtensions(
                    mainHandler,
                    firstListener,
                    secondListener,
                    thirdListener,
                    fourthListener,
                )

        // Copy into an array with room for one more entry
        val newExtensions = originalExtensions.copyOf(originalExtensions.size + 1)

        // Append an ExtensionCallback as the last entry
        newExtensions[originalExtensions.size] = ExtensionCallback(cameraProvider)

        // With four default extensions, the returned array has five entries: indexes 0 to 3 hold
        // the defaults in their original order, and index 4 holds the `ExtensionCallback`.
        return newExtensions
    }
}
