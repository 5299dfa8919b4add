/*
 * Shows one photo full screen in a zoomable GestureImageView, taking a serialized PhotoVo from the
 * intent that getIntent builds. The options menu offers download and share, and both end in
 * saveImageToGallery. That method requires write-storage permission, loads the bitmap through
 * Picasso off the main thread, writes it to a file named after the URL's last path segment, and
 * has the media scanner index it. Sharing reuses a file that is already saved, or saves it first,
 * and shareOnPermission carries the wish to share across a permission request. The download item
 * is hidden once the target file exists, and invalidateOptionsMenu refreshes that check after each
 * save.
 */
package com.altalin.altspacevr.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import com.alexvasilkov.gestures.Settings
import com.alexvasilkov.gestures.views.GestureImageView
import com.google.android.gms.analytics.HitBuilders
import com.altalin.altspacevr.R
import com.altalin.altspacevr.utils.ImageUtil
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.vo.PhotoVo
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_photo_details.*
import org.jetbrains.anko.async
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import java.io.File

class PhotoDetailsActivity : BaseActivity() {

  private var imageView: GestureImageView? = null
  /**
   * Request code that onRequestPermissionsResult matches so it can resume the pending save.
   */
  private val PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2

  private var mMatrix: Matrix? = null
  var mPhoto: PhotoVo? = null

  private var scaling: Boolean = false
  private var canMove = true

  /**
   * Set by saveImageToGallery when it has to ask for permission, so that a grant both saves and
   * shares; any result for this request code resets it to false.
   */
  private var shareOnPermission: Boolean = false

  override fun shouldRegisterBus() = false

  companion object {
    val log = SELogUtil(PhotoDetailsActivity::class.java)
    private val KEY_PHOTO = "PhotoDetailsActivity.photo"

    fun getIntent(context: Context, photo: PhotoVo): Intent {
      val bundle = Bundle()
      bundle.putSerializable(KEY_PHOTO, photo)
      return Intent(context, PhotoDetailsActivity::class.java)
          .putExtras(bundle)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_photo_details)
    mTracker?.setScreenName("Activity~PhotoDetailsActivity")
    mTracker?.send(HitBuilders.ScreenViewBuilder().build())

    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    log.d("onCreate", "set mPhoto")
    // Reads back the PhotoVo that getIntent stored under KEY_PHOTO.
    mPhoto = intent.getSerializableExtra(KEY_PHOTO) as PhotoVo?

    imageView = findViewById<GestureImageView>(R.id.photoImage)

    imageView!!.controller.settings
        .setFitMethod(Settings.Fit.INSIDE)
        .setMaxZoom(5.0f)
        .setGravity(Gravity.CENTER)
        .setFillViewport(true)

    imageView!!.pivotX = 0.0f
    imageView!!.pivotY = 0.0f

    mMatrix = Matrix()

    setupViews()

  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.activity_photo_details, menu)
    // Hides the download action when the file saveImageToGallery would write already exists;
    // invalidateOptionsMenu after a save reruns this check.
    val photoDownloaded = getSaveImageFile(mPhoto?.primary_image_url).exists()
    log.d("onCreateOptionsMenu", "photoDownloaded=${photoDownloaded}")
    menu?.findItem(R.id.action_download)?.isVisible = !photoDownloaded
    return true
  }

  /**
   * Returns true for every touch that reaches the activity, after only logging canMove and
   * scaling.
   */
  override fun onTouchEvent(e: MotionEvent): Boolean {

    log.d("ontouchevent", "canMove: $canMove scaling: $scaling")
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId

    if (id == android.R.id.home) {
      onBackPressed()
      return true
    } else if (id == R.id.action_download) {
      saveImageToGallery()
      return true
    } else if (id == R.id.action_share) {
      shareImage()
      return true
    }

    return super.onOptionsItemSelected(item)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    when (requestCode) {
      PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE -> {
        // An empty grantResults, as on a cancelled request, counts as denied; only a grant retries
        // the save with the remembered share flag.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          saveImageToGallery(shareOnPermission)
          shareOnPermission = false
        } else {
          shareOnPermission = false
        }
        return
      }
    }
  }

  private fun saveImageToGallery(share: Boolean = false) {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,
          arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
          PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE)
      // Kept because the answer arrives later in onRequestPermissionsResult, which calls this
      // method again with the stored value.
      shareOnPermission = share
    } else {
      // Picasso's get() loads synchronously, so it runs in this background block, and the toast
      // and menu refresh are sent back through uiThread.
      async {
        val myBitmap = Picasso.with(this@PhotoDetailsActivity).load(mPhoto?.primary_image_url).get()
        val target = getSaveImageFile(mPhoto?.primary_image_url)
        log.d("saveFrame", "target=" + target.absolutePath)
        ImageUtil.saveBitmapToFile(myBitmap, target)

        // The scan finishes asynchronously; when share is true, the chooser starts from this
        // callback using the content uri the scanner returns.
        MediaScannerConnection.scanFile(this@PhotoDetailsActivity,
            arrayOf(target.absolutePath), null) { path, uri ->
          if (share) startShareIntent(uri)
        }


        uiThread {
          toast(R.string.photo_saved)
          invalidateOptionsMenu()
        }
      }
    }
  }

  fun getSaveImageFile(imageUrl: String?): File {
    // For example, a URL ending in /photos/abc.jpg gives AltspaceVR_abc.jpg inside the album
    // directory, so the same URL always maps to the same file, which the menu check and shareImage
    // rely on.
    val filename = Uri.parse(imageUrl).lastPathSegment
    val target = File(ImageUtil.getAlbumStorageDir(getString(R.string.albumName)), "AltspaceVR_$filename")
    log.d("getSaveImageFile", target.absolutePath)
    return target
  }

  private fun shareImage() {
    val imageFile = getSaveImageFile(mPhoto?.primary_image_url)
    if (imageFile.exists()) {
      log.d("shareImage", "file exists")

      // Ensure scanner captures this newly saved image
      MediaScannerConnection.scanFile(this,
          arrayOf(imageFile.absolutePath), null,
          object : MediaScannerConnection.OnScanCompletedListener {
            override fun onScanCompleted(path: String?, uri: Uri?) {
              startShareIntent(uri)
            }
          })

    } else {
      log.d("shareImage", "file does not exist")
      // Save the image to gallery and then share
      saveImageToGallery(true)
    }


  }

  fun startShareIntent(imageUri: Uri?) {
    log.d("startShareIntent")
    val shareIntent = Intent()
    shareIntent.action = Intent.ACTION_SEND
    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
    // A wildcard image type lets any app that accepts images appear in the chooser.
    shareIntent.type = "image/*"
    startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.share_photo)))
  }

  override fun firstTimeStartingActivity() {
  }

  private fun setupViews() {
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)
    supportActionBar?.setDisplayShowTitleEnabled(false)

    val upArrow = resources.getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha)
    upArrow.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
    supportActionBar?.setHomeAsUpIndicator(upArrow)

    // Picasso loads asynchronously and fills the gesture view once the image arrives.
    Picasso.with(this)
        .load(mPhoto?.primary_image_url)
        .into(photoImage)
  }
}
