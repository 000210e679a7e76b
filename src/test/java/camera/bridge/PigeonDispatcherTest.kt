/*
 * Robolectric tests that drive PigeonDispatcher through its call ids and check the reply and side
 * effects of each call. Most tests build a dispatcher from a target object and a call id, pass a
 * message list to onMessage, and take the reply that the shared Reply recorded. Instances the
 * handlers build go into one shared CameraApi, so the assertions read them back by identifier.
 * Permission tests also hold on to the listener that the fake binding captures and feed it results
 * to finish a pending request. Other tests call the dispatcher's callback methods directly, such
 * as onReply, invoke, create, startLoad and createExtensions.
 */
package camera.bridge

import adconsent.ConsentHost
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.Display
import billing.BillingOutcome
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
import camerax.PigeonProxyApiRegistrar
import camerax.SizeWrapper
import camerax.SystemServices
import com.applovin.sdk.AppLovinPrivacySettings
import components.ServiceKey
import core.CameraInfoHandle
import core.ControlHandle
import extensions.CameraProvider
import extensions.ExtensionCallback
import futures.FutureCompleter
import imaging.ImageSettings
import loading.Loader
import loading.LoaderSettings
import messages.ErrorReply
import messages.PurchaseUpdate
import metering.DisplaySurface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import player.CameraCallbacks
import player.CameraRequest
import player.CameraRequestUpdate
import player.CameraStateValue
import playback.CameraState
import plugin.DefaultExtensions
import plugin.PositionCallback
import plugin.Reply
import purchases.PurchaseHost
import registry.ComponentRegistry
import replies.ReplyTarget
import settings.CameraSettings
import tracking.UpdateNotifier
import unityconsent.UnityConsentHost
import video.RecordingRequest
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

/**
 * The Robolectric runner supplies the application, the shadows used to grant permissions and read
 * requests, and ShadowLog for the logging test.
 */
@RunWith(RobolectricTestRunner::class)
class PigeonDispatcherTest {
    /**
     * Used as the default registrar context; it is not an Activity, which is why the permission
     * request with it throws instead of asking.
     */
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Holds every reply sent in order; send and the permission tests take replies off the end.
     */
    private val replies = mutableListOf<Any?>()
    private val reply =
        object : Reply<Any?> {
            override fun send(reply: Any?) {
                replies.add(reply)
            }
        }
    /**
     * Stays null until a permission request registers a PermissionsListener through the binding;
     * tests then call it to play back the Activity's result.
     */
    private var resultListener: PermissionsListener? = null
    /**
     * Passed as the target of the permission Registrar, so whatever result listener the dispatcher
     * adds is captured here.
     */
    private val binding =
        object : PermissionBinding {
            override fun addResultListener(listener: PermissionsListener) {
                resultListener = listener
            }
        }
    /**
     * Shared by every registrar so a test can read back, by identifier, what any handler
     * registered.
     */
    private val api = CameraApi()

    /**
     * Context defaults to the application; tests pass an Activity or a display context where the
     * handler needs one.
     */
    private fun registrar(context: Context? = application) = PigeonProxyApiRegistrar(context, api, Registrar(binding, 0))

    /**
     * Only for calls that reply before onMessage returns; removeLast throws NoSuchElementException
     * when nothing was sent.
     */
    private fun send(
        callId: Int,
        target: Any?,
        message: Any?,
    ): Any? {
        PigeonDispatcher(target, callId).onMessage(message, reply)
        return replies.removeLast()
    }

    /**
     * For an error reply this is the error code or the exception's simple class name; for a
     * success reply it is the value itself.
     */
    private fun errorCode(reply: Any?) = (reply as List<*>)[0]

    /**
     * A BillingOutcome sent as an error must keep its code, widened to Long, and carry an empty
     * message.
     */
    @Test
    fun sendErrorEncodesOutcomeWithEmptyMessage() {
        var sent: ErrorReply? = null
        val target =
            object : ReplyTarget {
                override fun send(reply: ErrorReply) {
                    sent = reply
                }
            }
        PigeonDispatcher(target, 0).sendError(BillingOutcome(7))
        assertEquals(7L, sent!!.code)
        assertEquals("", sent!!.message)
    }

    /**
     * Call 11 on the CameraApi must reply [null], a success with no value, and leave all four
     * collections empty.
     */
    @Test
    fun clearEmptiesEveryCollection() {
        // Fills all four collections first, so the emptiness check proves each was cleared.
        api.addInstance("instance", 3)
        assertEquals(listOf(null), send(11, api, null))
        assertTrue(api.identifiers.isEmpty() && api.strongInstances.isEmpty() && api.weakInstances.isEmpty() && api.addedIdentifiers.isEmpty())
    }

    /**
     * The first argument of each call is the identifier the built object is stored under in
     * api.strongInstances.
     */
    @Test
    fun handlersRegisterWhatTheyBuild() {
        val host = CameraHost(registrar())
        val size = Size(640, 480)
        // Call 12 with identifier 1 must register a CameraHostObserver tied to this same host.
        assertEquals(listOf(null), send(12, host, listOf(1L)))
        assertEquals(listOf(null), send(14, host, listOf(2L)))
        // Call 15 with [3, 1, 9] must store Range(1, 9) under identifier 3, taking the bounds from
        // the second and third entries.
        assertEquals(listOf(null), send(15, ExposureHost(registrar()), listOf(3L, 1L, 9L)))
        assertEquals(listOf(null), send(16, CameraInfoHost(registrar()), listOf(4L)))
        // The Size passed in must be wrapped as is, not copied, as the assertSame further down
        // shows.
        assertEquals(listOf(null), send(20, host, listOf(5L, size)))
        assertEquals(listOf(null), send(22, host, listOf(6L)))
        assertSame(host, (api.strongInstances[1L] as CameraHostObserver).host)
        assertSame(CameraCharacteristics.SENSOR_ORIENTATION, api.strongInstances[2L])
        assertEquals(Range(1, 9), api.strongInstances[3L])
        assertSame(CaptureRequest.CONTROL_AE_LOCK, api.strongInstances[4L])
        assertSame(size, (api.strongInstances[5L] as SizeWrapper).size)
        assertSame(host, (api.strongInstances[6L] as CameraHostListener).host)
        // The identifier map must point the stored listener back to 6, so the instance was
        // registered both ways, as addInstance does.
        assertEquals(6L, api.identifiers[api.strongInstances[6L]])
    }

    /**
     * Call 13 takes [identifier, ControlHandle] and stores the object inside a Camera2ControlImpl,
     * not the handle.
     */
    @Test
    fun createCamera2ControlRegistersOnlyCamera2Controls() {
        val host = CameraInfoHost(registrar())
        val control = Any()
        // The stored value is the inner object, so the strongInstances check below uses assertSame
        // on it.
        assertEquals(listOf(null), send(13, host, listOf(1L, ControlHandle(Camera2ControlImpl(control)))))
        assertSame(control, api.strongInstances[1L])

        // A handle without a Camera2ControlImpl must give an IllegalArgumentException error reply
        // and store nothing under 2.
        val error = send(13, host, listOf(2L, ControlHandle(Any()))) as List<*>
        assertEquals("IllegalArgumentException", error[0])
        // Index 1 of the error reply is the exception's toString, which includes its message.
        assertTrue((error[1] as String).contains("doesn't contain Camera2 implementation"))
        assertNull(api.strongInstances[2L])
    }

    /**
     * Call 17 takes [identifier, camera info, width, height] and builds a DisplaySurface on the
     * registrar context's display.
     */
    @Test
    fun displaySurfaceNeedsADisplay() {
        // getSystemService can return null, hence the !!.
        val display = application.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)
        val info = CameraInfoHandle()
        // A display context carries the display that the surface must report.
        val host = CameraHost(registrar(application.createDisplayContext(display)))
        assertEquals(listOf(null), send(17, host, listOf(1L, info, 1920.0, 1080.0)))
        val surface = api.strongInstances[1L] as DisplaySurface
        assertSame(display, surface.display)
        assertSame(info, surface.info)
        // The width arrives as a Double, 1920.0, and must be stored as the Float 1920f.
        assertEquals(1920f, surface.width)

        // With the plain application context the call must fail instead of building a surface.
        val error = send(17, CameraHost(registrar(application)), listOf(2L, info, 1.0, 1.0)) as List<*>
        // Three entries match the [code, message, details] error form.
        assertEquals(3, error.size)
        assertNull(api.strongInstances[2L])
    }

    /**
     * Call 18 must reply [null] and clear every observer of the LiveDataWrapper it is given.
     */
    @Test
    fun removeObserversEmptiesTheLiveData() {
        val liveData = LiveDataWrapper().apply { observers.add("observer") }
        assertEquals(listOf(null), send(18, CameraInfoHost(registrar()), listOf(liveData)))
        assertTrue(liveData.observers.isEmpty())
    }

    /**
     * Call 19 takes [request, muted]; audio stays muted unless RECORD_AUDIO is granted and false
     * is asked.
     */
    @Test
    fun withAudioUnmutesOnlyWhenAskedAndGranted() {
        val host = AudioHost(registrar())
        val request = RecordingRequest()
        // Before any grant, asking for unmuted audio still leaves the request muted.
        send(19, host, listOf(request, false))
        assertEquals(true, request.audioMuted)

        // Makes checkSelfPermission report RECORD_AUDIO as granted from here on.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The success reply carries the same request object back.
        assertEquals(listOf(request), send(19, host, listOf(request, false)))
        assertEquals(false, request.audioMuted)
        send(19, host, listOf(request, true))
        assertEquals(true, request.audioMuted)
    }

    /**
     * Call 21 asks the Activity for permissions, marks the request in progress and replies only
     * when the result comes back through the captured listener.
     */
    @Test
    fun requestPermissionsRepliesWithTheActivityResult() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val services = SystemServices(CameraHost(registrar(activity)))
        // Uses onMessage directly because no reply comes yet, and send would throw on the empty
        // list.
        PigeonDispatcher(services, 21).onMessage(listOf(services, true), reply)
        // 9796 is the request code PermissionsListener accepts; any other code is ignored.
        assertEquals(9796, shadowOf(activity).lastRequestedPermission.requestCode)
        // The pending flag is what makes the next request fail rather than start a second one.
        assertTrue(services.permissionState.inProgress)
        assertTrue(replies.isEmpty())

        PigeonDispatcher(services, 21).onMessage(listOf(services, false), reply)
        // While a request is pending the reply is a success list whose value is a PermissionsError
        // with this code.
        assertEquals("CameraPermissionsRequestOngoing", (replies.removeLast() as List<*>).let { (it[0] as PermissionsError).code })

        val camera = Manifest.permission.CAMERA
        val audio = Manifest.permission.RECORD_AUDIO
        val granted = PackageManager.PERMISSION_GRANTED
        // Request code 1 is not 9796, so the listener returns false and no reply is sent.
        assertEquals(false, resultListener!!.onRequestPermissionsResult(1, arrayOf(camera), intArrayOf(granted)))
        // Index 0 is granted and index 1 denied, so RECORD_AUDIO is reported as denied, inProgress
        // is cleared and the denial is delivered.
        resultListener!!.onRequestPermissionsResult(9796, arrayOf(camera, audio), intArrayOf(granted, PackageManager.PERMISSION_DENIED))
        val denied = (replies.removeLast() as List<*>)[0] as PermissionsError
        assertTrue(denied.description.contains(audio))
        assertTrue(!services.permissionState.inProgress)

        // A new request is accepted because the previous result cleared inProgress.
        PigeonDispatcher(services, 21).onMessage(listOf(services, false), reply)
        // With every permission granted the denial is null, so the reply is [null].
        resultListener!!.onRequestPermissionsResult(9796, arrayOf(camera), intArrayOf(granted))
        assertEquals(listOf(null), replies.removeLast())
    }

    /**
     * With CAMERA already granted, call 21 with false replies [null] at once; without an Activity
     * context it throws instead.
     */
    @Test
    fun requestPermissionsAnswersAtOnceWhenGrantedAndNeedsAnActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        val services = SystemServices(CameraHost(registrar(activity)))
        PigeonDispatcher(services, 21).onMessage(listOf(services, false), reply)
        // single also proves exactly one reply was sent.
        assertEquals(listOf(null), replies.single())
        // No request reached the Activity, since the permission was already held.
        assertNull(shadowOf(activity).lastRequestedPermission)

        val noActivity = SystemServices(CameraHost(registrar(application)))
        // Even with CAMERA granted, the IllegalStateException escapes onMessage rather than coming
        // back as an error reply.
        val thrown = runCatching { PigeonDispatcher(noActivity, 21).onMessage(listOf(noActivity, false), reply) }
        assertTrue(thrown.exceptionOrNull() is IllegalStateException)
    }

    /**
     * Call 24 reads the host's lateinit context, so before it is set the reply is an error named
     * after UninitializedPropertyAccessException.
     */
    @Test
    fun applovinConsentNeedsAContext() {
        val host = ConsentHost()
        assertEquals("UninitializedPropertyAccessException", errorCode(send(24, host, listOf(true))))
        host.context = application
        assertEquals(listOf(null), send(24, host, listOf(true)))
        // The AppLovin privacy settings must now report consent for this context.
        assertTrue(AppLovinPrivacySettings.hasUserConsent(application))
    }

    /**
     * Call 25 follows the same rule as call 24 but stores consent through MetaData.
     */
    @Test
    fun unityConsentIsCommittedAsMetadata() {
        val host = UnityConsentHost()
        assertEquals("UninitializedPropertyAccessException", errorCode(send(25, host, listOf(true))))
        host.context = application
        assertEquals(listOf(null), send(25, host, listOf(true)))
        // MetaData.commit writes Boolean entries to this SharedPreferences file, so the consent
        // can be read back here.
        val preferences = application.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE)
        assertTrue(preferences.getBoolean("privacy.consent", false))
    }

    /**
     * invoke picks its action from the call id and the dispatcher's target: 0 and 1 forward
     * requests, 5 with a null target records nothing, 7 sets the state.
     */
    @Test
    fun invokeForwardsRequestsAndSetsState() {
        val calls = mutableListOf<Any>()
        val callbacks =
            object : CameraCallbacks {
                override fun onRequest(request: CameraRequest) {
                    calls.add(request)
                }

                override fun onRequestUpdate(request: CameraRequestUpdate) {
                    calls.add(request)
                }
            }
        val first = CameraRequest()
        val second = CameraRequestUpdate()
        PigeonDispatcher(first, 0).invoke(callbacks)
        PigeonDispatcher(second, 1).invoke(callbacks)
        // A null target with id 5 adds no call, so the list holds exactly the two requests in
        // order.
        PigeonDispatcher(null, 5).invoke(callbacks)
        assertEquals(listOf(first, second), calls)

        val state = CameraState()
        val value = CameraStateValue()
        // Call 7 must store the same CameraStateValue in the CameraState it is given.
        PigeonDispatcher(value, 7).invoke(state)
        assertSame(value, state.stateValue)
    }

    /**
     * For call 10, a one-entry reply counts as success, while a three-entry list or a non-list
     * each log once, naming the holder's identifier.
     */
    @Test
    fun failedStrongReferenceRemovalIsLogged() {
        val holder = IdentifierHolder(42)
        // One entry is a success reply, so nothing is logged.
        PigeonDispatcher(holder, 10).onReply(listOf("only"))
        assertTrue(ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").isEmpty())
        PigeonDispatcher(holder, 10).onReply(listOf("code", "message", null))
        // A reply that is not a list is treated as a failure too, giving the second log entry.
        PigeonDispatcher(holder, 10).onReply("not a list")
        val logs = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar")
        assertEquals(2, logs.size)
        assertTrue(logs.all { it.msg.endsWith("identifier: 42") })
    }

    /**
     * For call 3, a three-entry reply becomes a PurchaseUpdate and a null reply becomes a
     * connection error, both passed to report.
     */
    @Test
    fun failedPurchasesUpdateIsReported() {
        val reports = mutableListOf<Any>()
        val host =
            object : PurchaseHost {
                override fun report(update: Any) {
                    reports.add(update)
                }
            }
        PigeonDispatcher(host, 3).onReply(listOf("only"))
        assertTrue(reports.isEmpty())
        // The list order is code, message, details, while the PurchaseUpdate constructor takes
        // code, details, message, so the check compares by property.
        PigeonDispatcher(host, 3).onReply(listOf("code", "message", "details"))
        val update = reports.single() as PurchaseUpdate
        assertEquals(listOf("code", "message", "details"), listOf(update.code, update.message, update.details))
        // A null reply must become a ChannelError with code channel-error whose message names
        // onPurchasesUpdated, as ConnectionErrors.create builds it.
        PigeonDispatcher(host, 3).onReply(null)
        val error = reports.last() as ChannelError
        assertEquals("channel-error", error.code)
        assertTrue(error.message!!.contains("onPurchasesUpdated"))
    }

    /**
     * create builds a CameraSource: Context and ImageSettings by type, every CameraLimits as a
     * set, CameraSettings for the key, and the executor by the ServiceKey target.
     */
    @Test
    fun createBuildsCameraSourceFromRegistry() {
        val key = ServiceKey("background", Executor::class.java)
        val executor = Executor { it.run() }
        // Two separate instances without equals, so the set built from the registry keeps both.
        val limits = listOf(CameraLimits(), CameraLimits())
        val imageSettings = ImageSettings()
        // get returns the first component of a type; the application is the only Context here, so
        // it is the source's context.
        val registry =
            ComponentRegistry(listOf(application, CameraSettings("main", "0"), imageSettings) + limits, mapOf(key to executor))
        val source = PigeonDispatcher(key, 0).create(registry) as CameraSource
        assertSame(application, source.context)
        // CameraSettings has no equals, so the test compares keys; CameraSettings("main", "0")
        // gives "main+0".
        assertEquals(CameraSettings("main", "0").persistenceKey(), source.persistenceKey)
        assertEquals(limits.toSet(), source.limits)
        // The provider looks the component up when called, so it returns the registered
        // ImageSettings.
        assertSame(imageSettings, source.imageSettingsProvider())
        assertSame(executor, source.executor)
    }

    /**
     * startLoad must return "fetchData" and complete the given completer only once the loader's
     * task runs on its executor.
     */
    @Test
    fun startLoadCompletesWithWhatTheLoaderFetches() {
        val ran = mutableListOf<Runnable>()
        // This executor only records the task, so the test decides when the fetch runs.
        val loader = Loader(LoaderSettings { ran.add(it) }) { "data" }
        val completer = FutureCompleter()
        assertEquals("fetchData", PigeonDispatcher(loader, 0).startLoad(completer))
        // Nothing has run yet, so the future is still open.
        assertTrue(!completer.isDone)
        ran.single().run()
        assertEquals("data", completer.get())

        val failing = FutureCompleter()
        // This executor runs the task at once, so the failure is set before startLoad returns.
        PigeonDispatcher(Loader(LoaderSettings { it.run() }) { throw IllegalStateException("offline") }, 0).startLoad(failing)
        val thrown = runCatching { failing.get() }.exceptionOrNull()
        // CompletableFuture.get wraps the failure in an ExecutionException whose cause is the
        // loader's own exception.
        assertTrue(thrown is ExecutionException && thrown.cause is IllegalStateException)
    }

    /**
     * onFailure must report error code 2 to the PositionCallback whatever the exception is.
     */
    @Test
    fun failureReportsErrorTwo() {
        val codes = mutableListOf<Int>()
        val callback =
            object : PositionCallback {
                override fun onError(code: Int) {
                    codes.add(code)
                }
            }
        PigeonDispatcher(callback, 0).onFailure(IllegalStateException("no location"))
        assertEquals(listOf(2), codes)
    }

    /**
     * onSuccess must ignore the task result and deliver the notifier's pendingValue.
     */
    @Test
    fun successDeliversPendingValue() {
        val delivered = mutableListOf<Any?>()
        val notifier =
            object : UpdateNotifier {
                override val pendingValue = "pending"

                override fun deliver(value: Any?) {
                    delivered.add(value)
                }
            }
        PigeonDispatcher(notifier, 0).onSuccess("task result")
        assertEquals(listOf("pending"), delivered)
    }

    /**
     * createExtensions must return the four ListenerExtensions in listener order, all using the
     * given handler, followed by one ExtensionCallback for the provider.
     */
    @Test
    fun createExtensionsAppendsExtensionCallback() {
        val provider = CameraProvider(application)
        val handler = Handler(Looper.getMainLooper())
        // Four distinct listeners, so the comparison below also checks that their order is kept.
        val listeners = List(4) { object : ExtensionListener {} }
        val extensions =
            PigeonDispatcher(provider, 0).createExtensions(handler, listeners[0], listeners[1], listeners[2], listeners[3])
        // Four from DefaultExtensions plus the ExtensionCallback gives five.
        assertEquals(5, extensions.size)
        assertEquals(listeners, extensions.take(4).map { (it as DefaultExtensions.ListenerExtension).listener })
        assertTrue(extensions.take(4).all { (it as DefaultExtensions.ListenerExtension).handler === handler })
        assertSame(provider, (extensions[4] as ExtensionCallback).provider)
    }
}
