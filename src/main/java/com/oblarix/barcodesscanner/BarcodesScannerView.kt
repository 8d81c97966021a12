/*
 * A React Native view that shows a back-camera preview and reports barcodes that ML Kit finds in
 * the camera frames. The view is its own LifecycleOwner: React host pause, resume and destroy
 * events, plus window attach and detach, feed updateLifecycleState, and CameraX binds the preview
 * and analysis use cases to that lifecycle. A call to updateProps with an empty list rebinds the
 * camera and applies the torch. scanImage, reached through analyzeImage, passes decoded values to
 * emitBarcodes, which sends them to JavaScript as onBarcodesFound events.
 */
package com.oblarix.barcodesscanner

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.widget.FrameLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.ArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch

@SuppressLint("UnsafeOptInUsageError")
class BarcodesScannerView(context: Context) : FrameLayout(context), LifecycleOwner {
    /**
     * Setting this field alone does not change the torch; it is applied on attach, or by
     * updateProps when the list is empty or contains "enableTorch".
     */
    var enableTorch: Boolean = false

    private val previewView = PreviewView(context)
    private val scope = CoroutineScope(Dispatchers.Main)
    private val lifecycleRegistry = LifecycleRegistry(this)
    private var camera: Camera? = null
    /**
     * Holds values sent during the last second. It is read and changed by task listeners added
     * without an executor and by the Main-dispatcher scope, both of which run on the main thread.
     */
    private val recentBarcodes = mutableListOf<String>()
    /**
     * Host state last reported by React; the registry state derived from it also depends on
     * whether the view is attached.
     */
    private var currentState: Lifecycle.State = Lifecycle.State.INITIALIZED

    /**
     * The cast throws if the view was built with a Context that is not a ReactContext, which
     * already happens during init.
     */
    private val reactContext get() = context as ReactContext

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    init {
        initPreviewView()
        registerLifecycleListener()
    }

    private fun initPreviewView() {
        ChildLayoutHelper.enforceChildLayout(previewView)
        previewView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        previewView.setBackgroundColor(Color.TRANSPARENT)
        addView(previewView)
    }

    private fun registerLifecycleListener() {
        reactContext.addLifecycleEventListener(object : LifecycleEventListener {
            override fun onHostDestroy() {
                currentState = Lifecycle.State.DESTROYED
                updateLifecycleState()
                reactContext.removeLifecycleEventListener(this)
            }

            override fun onHostPause() {
                currentState = Lifecycle.State.CREATED
                updateLifecycleState()
            }

            override fun onHostResume() {
                currentState = Lifecycle.State.RESUMED
                updateLifecycleState()
                // An empty list makes launchPropsUpdate rebind the camera and reapply the torch,
                // so each resume starts from a fresh binding.
                updateProps(arrayListOf())
            }
        })
    }

    // Emits only values that were not already reported during the last second.
    private fun emitBarcodes(barcodes: List<Barcode>) {
        // Example: a frame yields A and B, and A was sent 0.5 s ago, so only B is emitted and B
        // stays blocked for 1000 ms. A value that appears twice in one frame is pushed twice.
        val values = barcodes.mapNotNull { it?.rawValue }
        val newValues = values.filter { it !in recentBarcodes }
        if (newValues.isEmpty()) return
        recentBarcodes.addAll(newValues)
        scope.launch {
            delay(1000)
            recentBarcodes.removeAll(newValues)
        }
        val event = Arguments.createArray()
        newValues.forEach { event.pushString(it) }
        val payload = Arguments.createMap()
        payload.putArray("barcodes", event)
        reactContext
            .getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(id, "onBarcodesFound", payload)
    }

    private fun scanImage(scanner: BarcodeScanner, imageProxy: ImageProxy) {
        val image = imageProxy.image ?: return
        val inputImage = InputImage.fromMediaImage(image, imageProxy.imageInfo.rotationDegrees)
        val task = scanner.process(inputImage)
        // The complete listener fires after both success and failure, so the frame is closed
        // either way. CameraX analysis delivers no further frames until the current one is closed.
        task.addOnSuccessListener { barcodes -> emitBarcodes(barcodes) }
            .addOnCompleteListener { closeImageProxy(imageProxy, it) }
    }

    private fun closeImageProxy(imageProxy: ImageProxy, task: Task<*>) {
        imageProxy.image?.close()
        imageProxy.close()
    }

    private suspend fun startCamera() {
        try {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(reactContext)
            val cameraProvider = cameraProviderFuture.await()
            // Clears any earlier binding so that repeated resumes do not stack use cases on the
            // camera.
            cameraProvider.unbindAll()

            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build()

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)

            val barcodeOptions = BarcodeScannerOptions.Builder()
                .enableAllPotentialBarcodes()
                .build()

            val imageAnalysis = ImageAnalysis.Builder().build()
            val barcodeScanner = BarcodeScanning.getClient(barcodeOptions)
            barcodeScanner.getDetectorType()
            imageAnalysis.setAnalyzer(Executors.newSingleThreadExecutor(), FrameAnalyzer(this, barcodeScanner))

            // Binding to this owner means frames and preview flow only while the registry is at
            // least STARTED, which needs the host resumed and the view attached.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to configure camera: ${e.message}")
        }
    }

    private fun launchPropsUpdate(changedProps: ArrayList<String>) {
        scope.launch {
            try {
                // An empty list is the signal for a full rebind; a non-empty list only touches the
                // properties it names.
                val rebindCamera = changedProps.isEmpty()
                if (rebindCamera) {
                    startCamera()
                }
                if (rebindCamera || changedProps.contains("enableTorch")) {
                    camera?.cameraControl?.enableTorch(enableTorch)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "update() threw: ${e.message}")
            }
        }
    }

    // Runs the update through the preview view's message queue.
    fun updateProps(changedProps: ArrayList<String>) {
        previewView.post { launchPropsUpdate(changedProps) }
    }

    private fun updateLifecycleState() {
        // Example: if the host resumes while the view is detached, the registry stays CREATED and
        // the camera idles; onAttachedToWindow later recomputes the state and moves it to RESUMED.
        if (currentState == Lifecycle.State.RESUMED) {
            if (isAttachedToWindow) {
                lifecycleRegistry.currentState = Lifecycle.State.RESUMED
            } else {
                lifecycleRegistry.currentState = Lifecycle.State.CREATED
            }
        } else {
            lifecycleRegistry.currentState = currentState
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateLifecycleState()
        camera?.cameraControl?.enableTorch(enableTorch)
    }

    override fun onDetachedFromWindow() {
        // Turns the torch off before the lifecycle drops, while the camera control is still bound.
        camera?.cameraControl?.enableTorch(false)
        super.onDetachedFromWindow()
        updateLifecycleState()
    }

    companion object {
        private const val TAG = "BarcodesScannerView"

        /** Scans a frame that FrameAnalyzer got, for the view, with the view's barcode scanner. */
        @JvmStatic
        fun analyzeImage(view: BarcodesScannerView, barcodeScanner: BarcodeScanner, imageProxy: ImageProxy) {
            view.scanImage(barcodeScanner, imageProxy)
        }
    }
}
