/*
 * Bridges a mini program's JavaScript calls to a push manager that runs behind a bound service in
 * the app's main process. Each JS API call is wrapped as a task in a shared queue. One worker
 * thread drains that queue, but only after the service connection has delivered the pushManager
 * binder, so calls made earlier wait instead of failing. Results come back through ResultCallback
 * stubs and are turned into errCode/errMsg/data objects for the JS callback. Push events go out
 * through sendMiniPluginEvent, and a notification click that arrives before init is held until
 * init runs.
 */
package com.torridor.wx369499c8a9c4c19e

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.tencent.luggage.wxa.SaaA.plugin.AsyncJsApi
import com.tencent.luggage.wxa.SaaA.plugin.NativePluginBase
import com.tencent.luggage.wxa.SaaA.plugin.NativePluginInterface
import com.tencent.luggage.wxa.SaaA.plugin.SyncJsApi
import com.tencent.qcloud.tim.push.utils.TIMPushLog
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingDeque

class PushPlugin : NativePluginBase(), NativePluginInterface {
    companion object {
        private const val TAG = "TIMPushPlugin"
    }

    // Tasks waiting for the push manager in the main process; run one by one on a worker thread
    private val taskQueue = LinkedBlockingDeque<Runnable>()
    private var worker: Thread? = null
    /**
     * Uses the looper of the thread that builds the plugin, or the main looper if that thread has
     * none; initialized and pendingExt are only touched inside posts to this handler, which keeps
     * them on one thread.
     */
    private val mainHandler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    /**
     * Flips to true once, on the first init call, and is never reset.
     */
    private var initialized = false
    // Notification click received before the mini program called init
    private var pendingExt: String? = null
    /**
     * Assigned only in onServiceConnected, just before the worker starts, so queued tasks can read
     * it but code that runs outside the queue must not.
     */
    private lateinit var pushManager: PushManager

    /**
     * The data key is added only when the manager returned non-null data, and its value is passed
     * through PayloadCodec.encode; errCode 0 marks success.
     */
    private fun invokeSuccess(callback: (Any) -> Unit, data: String?) {
        val res = JSONObject()
        res.put("errCode", 0)
        res.put("errMsg", "success")
        data?.let { res.put("data", PayloadCodec.encode(it)) }
        callback(res)
    }

    /**
     * Same shape as invokeSuccess but carries the caller's code and message; setCustomBadgeNumber
     * also calls it directly with no data.
     */
    private fun invokeError(callback: (Any) -> Unit, code: Int, msg: String, data: String?) {
        val res = JSONObject()
        res.put("errCode", code)
        res.put("errMsg", msg)
        data?.let { res.put("data", PayloadCodec.encode(it)) }
        callback(res)
    }

    private fun sendEvent(eventName: String, data: Any?) {
        TIMPushLog.i(TAG, "Send $eventName event to mini program")
        // The event is a map with the payload under "data" and the name under "eventName"; data
        // may be null.
        sendMiniPluginEvent(hashMapOf("data" to data, "eventName" to eventName))
    }

    /**
     * Only logs; the task loop finds a dead binder for itself through isBinderAlive.
     */
    private val deathRecipient = IBinder.DeathRecipient {
        TIMPushLog.i(TAG, "push manager in main process is dead")
    }

    class PushServiceConnection(private val deathRecipient: IBinder.DeathRecipient, private val plugin: PushPlugin) : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, binder: IBinder?) {
            TIMPushLog.i(TAG, "connected to push manager in main process")
            binder?.linkToDeath(deathRecipient, 0)
            // Must come before startTaskLoop, whose worker reads pushManager for every task.
            plugin.pushManager = PushManager.Stub.asInterface(binder)
            // A restarted push manager has lost the message callback
            if (plugin.worker != null) plugin.initListeners()
            plugin.startTaskLoop()
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            TIMPushLog.i(TAG, "disconnected from push manager in main process")
        }

        override fun onBindingDied(name: ComponentName?) {
            TIMPushLog.i(TAG, "binding to push manager in main process is dead")
        }

        override fun onNullBinding(name: ComponentName?) {
            TIMPushLog.i(TAG, "binding to push manager in main process is null")
        }
    }

    /**
     * The plugin keeps no reference to the connection, and BIND_AUTO_CREATE starts PushService if
     * it is not already running.
     */
    private fun bindPushService() {
        val application = AppContext.application
        val intent = Intent(application, PushService::class.java)
        val connection = PushServiceConnection(deathRecipient, this)
        application.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Registration is queued, not called directly, so it waits for the binder; on the first
     * connection it comes from the constructor, on later ones from onServiceConnected.
     */
    private fun initListeners() {
        taskQueue.add {
            pushManager.addMessageCallback(object : MessageCallback.Stub() {
                override fun onMessageRevoked(messageID: String) {
                    sendEvent("message_revoked", messageID)
                }

                override fun onMessageReceived(message: String) {
                    sendEvent("message_received", PayloadCodec.encode(message))
                }

                override fun onNotificationClicked(ext: String) {
                    // Hops to mainHandler so the initialized check and the pendingExt write cannot
                    // race with init; a second click before init overwrites the first.
                    mainHandler.post {
                        if (initialized) {
                            sendEvent("notification_clicked", PayloadCodec.encode(ext))
                        } else {
                            pendingExt = ext
                        }
                    }
                }
            })
        }
    }

    /**
     * Binding is asynchronous, so the listener task only sits in the queue until the first
     * onServiceConnected starts the worker.
     */
    init {
        TIMPushLog.d(TAG, "TIMPushPlugin init")
        bindPushService()
        initListeners()
    }

    /**
     * A single worker thread runs tasks in FIFO order. take() blocks while the queue is empty. A
     * reconnection's worker waits for the one it interrupts.
     */
    fun startTaskLoop() {
        worker?.interrupt()
        worker = Thread {
            synchronized(taskQueue) {
                while (true) {
                    // An interrupt from a newer startTaskLoop ends this worker here; the newer
                    // worker then gets the lock and carries on with the same queue.
                    val task = try { taskQueue.take() } catch (e: InterruptedException) { break }
                    // Back to the head of the queue for the reconnection's worker
                    if (!pushManager.asBinder().isBinderAlive) {
                        TIMPushLog.e(TAG, "push manager in main process is dead")
                        // putFirst keeps FIFO order, so the task that could not run is the first
                        // one the next worker takes.
                        taskQueue.putFirst(task)
                        break
                    }
                    try {
                        task.run()
                    } catch (e: Exception) {
                        TIMPushLog.e(TAG, "call to push manager failed: $e")
                        // A failure while the binder is still alive drops the task after logging,
                        // and its JS callback is never called; only a dead binder sends it back to
                        // the head.
                        if (!pushManager.asBinder().isBinderAlive) taskQueue.putFirst(task)
                    }
                }
            }
        }.apply { start() }
    }

    @SyncJsApi(methodName = "init")
    fun init(data: JSONObject?, context: Activity) {
        TIMPushLog.i(TAG, "init")
        // A notification stored in pendingExt before this call is sent now and cleared, so it goes
        // out only once; later calls change nothing.
        mainHandler.post {
            if (!initialized) {
                initialized = true
                pendingExt?.let {
                    sendEvent("notification_clicked", PayloadCodec.encode(it))
                    pendingExt = null
                }
            }
        }
    }

    @SyncJsApi(methodName = "getPlatform")
    fun getPlatform(data: JSONObject?, context: Activity): String {
        TIMPushLog.i(TAG, "getPlatform")
        return "Android"
    }

    @SyncJsApi(methodName = "getVersion")
    fun getVersion(data: JSONObject?, context: Activity): String {
        TIMPushLog.i(TAG, "getVersion")
        // A fixed string, not read from the push library at runtime.
        return "9.0.1"
    }

    @SyncJsApi(methodName = "disablePostNotificationInForeground")
    fun disablePostNotificationInForeground(data: JSONObject?, context: Activity) {
        TIMPushLog.i(TAG, "disablePostNotificationInForeground")
        // Null data gives false, but when data is present getBoolean needs the "disable" key to be
        // there. This call has no callback, so the JS side gets no result.
        val disable = data?.getBoolean("disable") ?: false
        taskQueue.add {
            pushManager.setDisableForegroundNotification(disable)
        }
    }

    @AsyncJsApi(methodName = "registerPush")
    fun registerPush(data: JSONObject?, callback: (Any) -> Unit, context: Activity) {
        TIMPushLog.i(TAG, "registerPush")
        // With null data the manager gets appID 0 and an empty appKey; with data present, both
        // keys are read strictly.
        val appID = data?.getInt("sdkAppID") ?: 0
        val appKey = data?.getString("appKey").orEmpty()
        taskQueue.add {
            pushManager.register(appID, appKey, object : ResultCallback.Stub() {
                override fun onSuccess(data: String?) {
                    invokeSuccess(callback, data)
                }

                override fun onError(code: Int, msg: String, data: String?) {
                    invokeError(callback, code, msg, data)
                }
            })
        }
    }

    @AsyncJsApi(methodName = "setRegistrationID")
    fun setRegistrationID(data: JSONObject?, callback: (Any) -> Unit, context: Activity) {
        TIMPushLog.i(TAG, "setRegistrationID")
        // Null data sends an empty string to the manager instead of failing here.
        val registrationID = data?.getString("registrationID").orEmpty()
        taskQueue.add {
            pushManager.setRegistrationId(registrationID, object : ResultCallback.Stub() {
                override fun onSuccess(data: String?) {
                    invokeSuccess(callback, data)
                }

                override fun onError(code: Int, msg: String, data: String?) {
                    invokeError(callback, code, msg, data)
                }
            })
        }
    }

    @AsyncJsApi(methodName = "getRegistrationID")
    fun getRegistrationID(data: JSONObject?, callback: (Any) -> Unit, context: Activity) {
        TIMPushLog.i(TAG, "getRegistrationID")
        taskQueue.add {
            pushManager.getRegistrationId(object : ResultCallback.Stub() {
                override fun onSuccess(data: String?) {
                    invokeSuccess(callback, data)
                }

                override fun onError(code: Int, msg: String, data: String?) {
                    invokeError(callback, code, msg, data)
                }
            })
        }
    }

    @AsyncJsApi(methodName = "unRegisterPush")
    fun unRegisterPush(data: JSONObject?, callback: (Any) -> Unit, context: Activity) {
        TIMPushLog.i(TAG, "unRegisterPush")
        taskQueue.add {
            pushManager.unregister(object : ResultCallback.Stub() {
                override fun onSuccess(data: String?) {
                    invokeSuccess(callback, data)
                }

                override fun onError(code: Int, msg: String, data: String?) {
                    invokeError(callback, code, msg, data)
                }
            })
        }
    }

    @AsyncJsApi(methodName = "setCustomBadgeNumber")
    fun setCustomBadgeNumber(data: JSONObject?, callback: (Any) -> Unit, context: Activity) {
        TIMPushLog.i(TAG, "setCustomBadgeNumber")
        // This is null when data or its badgeNumber is missing or null.
        val badgeNumber = data?.takeUnless { it.isNull("badgeNumber") }?.getInt("badgeNumber")
        // Checked before queuing, so a missing badge number is reported at once, without waiting
        // for the service.
        if (badgeNumber == null) {
            invokeError(callback, 800000, "badgeNumber is null", null)
            return
        }
        taskQueue.add {
            pushManager.setBadgeNumber(badgeNumber, object : ResultCallback.Stub() {
                override fun onSuccess(data: String?) {
                    invokeSuccess(callback, data)
                }

                override fun onError(code: Int, msg: String, data: String?) {
                    invokeError(callback, code, msg, data)
                }
            })
        }
    }

    @AsyncJsApi(methodName = "createNotificationChannel")
    fun createNotificationChannel(data: JSONObject?, callback: (Any) -> Unit, context: Activity) {
        TIMPushLog.i(TAG, "createNotificationChannel")
        taskQueue.add {
            // The whole options object goes across as its JSON text; null data becomes an empty
            // string, and parsing is left to the manager.
            pushManager.createNotificationChannel(data?.toString().orEmpty(), object : ResultCallback.Stub() {
                override fun onSuccess(data: String?) {
                    invokeSuccess(callback, data)
                }

                override fun onError(code: Int, msg: String, data: String?) {
                    invokeError(callback, code, msg, data)
                }
            })
        }
    }

    override fun getPluginID(): String = "wx369499c8a9c4c19e"
}
