/*
 * Lets a caller get a picture from the gallery or the camera as a Base64 string, scaled down and
 * turned upright. Each public method launches a HiveUiActivity on top of
 * HiveActivity.recentActivity and passes it a lifecycle object: onCreate starts the picker or
 * camera intent, onActivityResult turns the returned URI into Base64 through getPictureCallback
 * and reports it to the listener, and then the activity finishes. The isInProgress flag is shared
 * between these callbacks, so onDestroy reports a failure only when no result or launch error was
 * reported first. getPictureCallback reads the size and orientation, decodes a scaled bitmap,
 * rotates it, compresses it and encodes it.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.DisplayMetrics
import android.widget.Toast
import androidx.core.content.FileProvider
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera
import com.galvivo.ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Resource
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale

object HivePicture {
    interface HivePictureResultListener {
        /**
         * On success result is a default ResultAPI() and the string holds the Base64 image. On
         * failure or cancel the string is null.
         */
        fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
    }

    /**
     * maxLongSize caps the longer side of the decoded image, with values below 1 treated as 1.
     * outputFileType selects JPEG, PNG or WEBP. quality is clamped to 0..100 before compressing.
     */
    fun getPictureFromGallery(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        // The lifecycle object keeps the listener and the arguments in its closure, so the result
        // reaches the caller only through these callbacks after the UI activity has started.
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            /**
             * 갤러리 이미지 요청과 관련한 결과값 처리 Variables
             */
            private val REQUEST_CODE_PICK_FROM_ALBUM = 0xa1b0
            // Starts true so that a destroy before any result counts as a failure. Each path that
            // reports to the listener first clears it, which stops onDestroy from adding a second
            // report.
            private var isInProgress: Boolean = true

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                val intent = Intent(Intent.ACTION_PICK).apply {
                    type = "vnd.android.cursor.dir/image"
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                try {
                    // Throws when no app can handle the pick intent. The catch then shows a toast,
                    // reports a gallery failure and closes the empty activity.
                    activity.startActivityForResult(intent, REQUEST_CODE_PICK_FROM_ALBUM)
                } catch (e: Exception) {
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
                    listener.onHivePictureResult(
                        ResultAPI(
                            ResultAPI.UNKNOWN,
                            SocialHIVEResponseFailGetPictureFromGallery,
                            e.localizedMessage
                        ), null
                    )
                    activity.finish()
                }
            }

            override fun onDestroy(activity: Activity) {
                // This catches the case where the activity goes away, for example when the user
                // backs out of the host, without onActivityResult or the launch error having run.
                if (isInProgress) {
                    listener.onHivePictureResult(
                        ResultAPI(
                            ResultAPI.UNKNOWN,
                            SocialHIVEResponseFailGetPictureFromGallery,
                            "HiveUiActivity destroy"
                        ), null
                    )
                }
                super.onDestroy(activity)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Cleared first, before any listener call, so the finish() below does not trigger
                // the destroy-time failure report.
                isInProgress = false
                var base64Image = ""
                LoggerImpl.i("ALBUM ExternalStorageState : ${Environment.getExternalStorageState()}")
                // Any result code other than RESULT_OK, not just RESULT_CANCELED, is reported as
                // CANCELED.
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        try {
                            var uri: Uri? = null
                            // A picker can return RESULT_OK with no data URI. That case falls to
                            // the throw below and is reported as a gallery failure by the same
                            // catch that handles decode errors.
                            data?.data?.let {
                                uri = it
                            }
                            uri?.let {
                                base64Image += getPictureCallback(activity, it, maxLongSize, outputFileType, quality)
                                listener.onHivePictureResult(ResultAPI(), base64Image)
                            } ?: run {
                                throw Exception("ALBUM Intent data is null")
                            }
                        } catch (e: Exception) {
                            LoggerImpl.i("ALBUM Failed : ${e.localizedMessage}")
                            listener.onHivePictureResult(
                                ResultAPI(
                                    ResultAPI.UNKNOWN,
                                    SocialHIVEResponseFailGetPictureFromGallery,
                                    e.localizedMessage
                                ), null
                            )
                        }
                    }
                    else -> {
                        LoggerImpl.i(null, "ALBUM Canceled : ")
                       listener.onHivePictureResult(
                            ResultAPI(
                                ResultAPI.CANCELED,
                                SocialHIVEResponseFailGetPictureFromGallery
                            ), null
                        )
                    }
                }
                // Finishes in every branch. By now isInProgress is false, so onDestroy stays
                // silent.
                activity.finish()
            }
        })
    }

    fun getPictureFromCamera(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            /**
             * 카메라 이미지 요청과 관련한 결과값 처리 Variables
             */
            private val REQUEST_CODE_PICK_FROM_CAMERA = 0xca00
            private var isInProgress: Boolean = true
            // Both lateinit fields are set in onCreate before the camera intent starts.
            // onActivityResult can only run after that has succeeded.
            lateinit var imageTemp: File
            lateinit var mImageCaptureUri: Uri

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                try {
                    // Creates the temp file in app-specific external storage, for example
                    // tmp_123.jpeg. The camera app writes the full-size capture into it through
                    // EXTRA_OUTPUT.
                    imageTemp = File.createTempFile(
                        "tmp_",
                        ".jpeg",
                        activity.getExternalFilesDir(null)
                    )

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val applicationContext = activity.applicationContext
                        val authority = "${applicationContext.packageName}.provider"
                        mImageCaptureUri = FileProvider.getUriForFile(
                            activity,
                            authority,
                            imageTemp
                        )
                    } else {
                        mImageCaptureUri = Uri.fromFile(imageTemp)
                    }
                    // Only a fallback for when the JVM exits. The normal cleanup is the delete in
                    // onActivityResult.
                    imageTemp.deleteOnExit()
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri)
                    activity.startActivityForResult(intent, REQUEST_CODE_PICK_FROM_CAMERA)
                } catch (e: Exception) {
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()

                    listener.onHivePictureResult(
                        ResultAPI(
                            ResultAPI.UNKNOWN,
                            SocialHIVEResponseFailGetPictureFromCamera,
                            e.localizedMessage
                        ), null
                    )
                    activity.finish()
                }
            }

            override fun onDestroy(activity: Activity) {
                if (isInProgress) {
                    listener.onHivePictureResult(
                        ResultAPI(
                            ResultAPI.UNKNOWN,
                            SocialHIVEResponseFailGetPictureFromCamera,
                            "HiveUiActivity destroy"
                        ), null
                    )
                }
                super.onDestroy(activity)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Cleared first, for the same reason as in the gallery flow: finish() at the end
                // must not cause a second report from onDestroy.
                isInProgress = false
                var base64Image = ""
                mImageCaptureUri = Uri.fromFile(imageTemp)
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        try {
                            base64Image += getPictureCallback(activity, mImageCaptureUri, maxLongSize, outputFileType, quality)
                            listener.onHivePictureResult(ResultAPI(), base64Image)
                        } catch (e: Exception) {
                            LoggerImpl.i("Camera Capture Failed : ${e.localizedMessage}")
                            listener.onHivePictureResult(
                                ResultAPI(
                                    ResultAPI.UNKNOWN,
                                    SocialHIVEResponseFailGetPictureFromCamera,
                                    e.localizedMessage
                                ), null
                            )
                        }
                    }
                    else -> {
                        LoggerImpl.i(null, "Camera Capture Canceled : ")
                        listener.onHivePictureResult(
                            ResultAPI(
                                ResultAPI.CANCELED,
                                SocialHIVEResponseFailGetPictureFromCamera
                            ), null
                        )
                    }
                }

                /**
                 * 결과를 전달한 카메라 이미지 제거
                 */
                val file = File(mImageCaptureUri.path)
                // The temp file is deleted on success, failure and cancel alike. Its Base64 copy,
                // if any, has already been passed to the listener.
                LoggerImpl.d("file.exists() : ${file.exists()}")
                LoggerImpl.d("file.delete() : ${file.delete()}")
                activity.finish()
            }
        })
    }

    /**
     * 결과값으로 전달받은 URI에 대한 처리 함수
     */
    private fun getPictureCallback(
        activity: Activity,
        uri: Uri,
        maxLongSize: Int,
        outputFileType: String,
        quality: Int
    ): String {
        // The scheme decides where the size and orientation come from. content URIs use the
        // MediaStore cursor and a bounds-only decode. file URIs use a bounds-only decode plus
        // EXIF. Any other scheme throws, and the caller reports that as a failure.
        LoggerImpl.i(uri.toString())

        /**
         * Bitmap 생성 시 option 변수로, Uri로 넘어온 경로에서 불러온 이미지 리소스에 대한 메타 정보를 Decode한 값을 제어하기 위함
         */
        val options = BitmapFactory.Options()

        /**
         * 원본 이미지의 Orientation 처리
         */
        var imageOrientation = 0

        val scheme = uri.scheme
        when {
            /**
             * 갤러리에서 가져온 사진의 경우, content로 시작
             */
            scheme != null && scheme.contains("content") -> {
                val projection =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        arrayOf(
                            MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Images.ImageColumns.SIZE,
                            MediaStore.Images.ImageColumns.DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.TITLE,
                            MediaStore.Images.ImageColumns.MIME_TYPE,
                            MediaStore.Images.ImageColumns.ORIENTATION,

                            MediaStore.Images.ImageColumns.WIDTH,
                            MediaStore.Images.ImageColumns.HEIGHT
                        )
                    } else {
                        arrayOf(
                            MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Images.ImageColumns.SIZE,
                            MediaStore.Images.ImageColumns.DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.TITLE,
                            MediaStore.Images.ImageColumns.MIME_TYPE,
                            MediaStore.Images.ImageColumns.ORIENTATION
                        )
                    }

                // A null cursor throws, and the caller's catch reports it. The cursor is closed by
                // use even if reading a column throws.
                val cursor: Cursor = activity.contentResolver.query(uri, projection, null, null, null)
                    ?: throw Exception("not found image.")
                cursor.use {
                    it.moveToFirst()
                    val size = it.getLong(it.getColumnIndex(MediaStore.Images.ImageColumns.SIZE))
                    val mimetype = it.getString(it.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE))
                    // MediaStore's ORIENTATION column already holds degrees (0, 90, 180, 270), so
                    // unlike the EXIF tag it needs no mapping.
                    imageOrientation = it.getInt(it.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION))
                }
                // The options are freshly created, so their bounds are still zero. This decodes
                // only the header through a separate stream to fill outWidth and outHeight without
                // allocating pixels.
                if (options.outWidth == 0 ||
                    options.outHeight == 0
                ) {
                    /**
                     * 작은 메모리를 사용해 메모리에 이미지 로딩하기.
                     */
                    val inputStream: InputStream? =
                        activity.contentResolver.openInputStream(uri)
                    inputStream?.use {
                        options.inJustDecodeBounds = true
                        BitmapFactory.decodeStream(it, null, options)
                    }
                }
            }

            /**
             * 카메라로부터 전달받은 사진의 경우, file로 시작
             */
            scheme != null && scheme.contains("file") -> {
                // A bounds-only decode. If decoding fails, outWidth and outHeight come back as -1,
                // and the EXIF width and length read below fill them in.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(uri.path, options)
                val path = uri.path
                if (path != null) {
                    val pictureExif = ExifInterface(path)
                    val oreintation = pictureExif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                    // EXIF stores an orientation code rather than degrees.
                    // getDegreeFromOrientation maps it, for example ORIENTATION_ROTATE_90 becomes
                    // 90.
                    imageOrientation = getDegreeFromOrientation(oreintation)
                    var pictureWidth =
                        pictureExif.getAttributeInt(
                            ExifInterface.TAG_IMAGE_WIDTH,
                            0
                        )
                    var pictureHeight =
                        pictureExif.getAttributeInt(
                            ExifInterface.TAG_IMAGE_LENGTH,
                            0
                        )
                    if (options.outWidth == -1) {
                        options.outWidth = pictureWidth
                    }
                    if (options.outHeight == -1) {
                        options.outHeight = pictureHeight
                    }
                }
            }
            else -> {
                /**
                 * 처리하지 못하는 경로 처리에 대한 부분
                 */
                throw Exception("unknwon uri scheme.$uri")
            }
        }

        LoggerImpl.i("Bitmap original w : " + options.outWidth
                + " h :" + options.outHeight)

        /**
         * bitmap size가 너무 큰 경우, bitmap을 해상도를 낮춘다.
         */
        val maxSize = Math.min(maxLongSize, 8192)

        // The scale is the factor that fits the longer side into longSize. Example: longSize 1024
        // on a 4000x3000 image gives min(0.256, 0.341) = 0.256. A scale of 1 or more means the
        // image already fits and is decoded at its original size.
        val longSize = Math.max(maxLongSize, 1).toFloat()
        val scale = Math.min(longSize / options.outWidth, longSize / options.outHeight)
        if (scale < 1) {
            // Downscales through density rather than inSampleSize, so any ratio is allowed and not
            // only powers of two. BitmapFactory scales by inTargetDensity/inDensity. With scale
            // 0.256 that is 2560/10000, so 4000x3000 decodes to about 1024x768.
            options.inDensity = 10000
            options.inTargetDensity = (options.inDensity * scale).toInt()
        }

        /**
         * Bitmap으로 만들기 위한 수행.
         */
        options.inJustDecodeBounds = false

        /**
         * Bitmap 생성
         */
        val imageInputStream: InputStream? =
            activity.contentResolver.openInputStream(uri)
        // A second stream is opened because the bounds-only decode consumed the first.
        // ContentResolver opens both content and file URIs, so one path serves both branches.
        val image =
            BitmapFactory.decodeStream(imageInputStream, null, options)
        imageInputStream?.close()

        /**
         * DisplayMetrics 기기의 해상도 측정 - Bitmap의 Size Checking 을 위해
         */
        val dm = DisplayMetrics()
        // Screen metrics are read only to stamp the decoded bitmap's density below.
        activity.windowManager.defaultDisplay.getMetrics(dm)

        // A null bitmap means the data could not be decoded. The exception is reported as a
        // failure by the caller's catch.
        if (image == null) {
            throw Exception("invalid bitmap.")
        } else {
            // A density-scaled decode leaves the bitmap's density at the target value, for example
            // 2560. Resetting it to the screen dpi keeps later drawing from rescaling it by that
            // ratio.
            image.density = dm.densityDpi
            LoggerImpl.i("Bitmap (w:" + image.width
                    + ", h:" + image.height
                    + ") " + (image.rowBytes * image.height)
                    + " bytes, "
                    + "Density : " + image.density
                    + " Picture Orientation is $imageOrientation")
        }

        var finalImage: Bitmap? = image

        // Rotation is applied to the pixels because the compressed output carries no EXIF
        // orientation. Without it, camera shots would come out sideways.
        if (imageOrientation != 0) {
            finalImage = getRotatedBitmap(image, imageOrientation)
        }

        /** Base64 response **/
        val byte_arr = getByteArrFromBitmap(finalImage, outputFileType, quality)
        // NO_WRAP gives one unbroken Base64 line with no newline every 76 characters.
        val base64Image = Base64.encode(byte_arr, Base64.NO_WRAP)
        return String(base64Image, Charsets.UTF_8)
    }

    private fun getByteArrFromBitmap(
        bitmap: Bitmap?,
        outputFileType: String?,
        quality: Int
    ): ByteArray? {
        return try {
            // Blank, null or unrecognized types fall back to JPEG, and case is ignored: "png"
            // selects PNG, "gif" gives JPEG.
            var convertFormat = Bitmap.CompressFormat.JPEG
            if (!outputFileType.isNullOrBlank()) {
                when (outputFileType.uppercase(Locale.US)) {
                    "JPEG",
                    "JPG" -> convertFormat = Bitmap.CompressFormat.JPEG
                    "PNG" -> convertFormat = Bitmap.CompressFormat.PNG
                    "WEBP" -> convertFormat = Bitmap.CompressFormat.WEBP
                }
            }

            // The quality is clamped to the range compress accepts, for example 150 becomes 100
            // and -5 becomes 0. PNG ignores it because that format is lossless.
            var compress = quality
            when {
                compress > 100 -> {
                    compress = 100
                }
                compress < 0 -> {
                    compress = 0
                }
            }

            // A null bitmap returns null, and an IOException from the stream leaves byteArr null.
            // Any other exception in this function yields an empty array instead.
            if (bitmap == null) {
                return null
            }

            var byteArr: ByteArray? = null
            try {
                ByteArrayOutputStream().use { stream ->
                    bitmap.compress(convertFormat, compress, stream)
                    byteArr = stream.toByteArray()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            byteArr
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    /**
     * Bitmap 회전
     */
    private fun getRotatedBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
        var bitmap = bitmap
        if (degrees != 0 && bitmap != null) {
            val m =
                Matrix()
            // Rotates about the bitmap's centre. createBitmap then resizes the output to hold the
            // rotated bounds, so a 90 or 270 degree turn swaps width and height.
            m.setRotate(degrees.toFloat(), bitmap.width.toFloat() / 2, bitmap.height.toFloat() / 2)
            try {
                val converted =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
                // createBitmap may return the same instance, so the source is recycled only when a
                // new bitmap was made. Recycling it unconditionally would free the pixels being
                // returned.
                if (bitmap != converted) {
                    bitmap.recycle()
                    bitmap = converted
                }
            } catch (ex: OutOfMemoryError) {
                // 메모리가 부족하여 회전을 시키지 못할 경우 그냥 원본을 반환합니다.
                LoggerImpl.i("getRotatedBitmap Failed. out if Memory")
            }
        }
        return bitmap
    }

    /**
     * 사진의 Orientation 처리
     */
    private fun getDegreeFromOrientation(exifOrientation: Int): Int {
        // Only the four plain rotations are mapped. Flipped, transposed, transversed or undefined
        // codes give 0, so those images are left unrotated.
        var degree = 0
        when (exifOrientation) {
            ExifInterface.ORIENTATION_NORMAL -> degree = 0
            ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
            ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
            ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
            else -> {
            }
        }
        return degree
    }
}
