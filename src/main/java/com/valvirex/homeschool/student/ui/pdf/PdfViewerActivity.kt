/*
 * Shows a subject's PDF study material page by page. onCreate reads the URL from the pdf_url
 * extra, or shows an error if it is absent. loadPdf downloads the file into the cache directory
 * and renders every page to a bitmap, both on the IO dispatcher. Back on the main thread, it adds
 * one ImageView per page to the pdfView layout in page order. Any failure during download or
 * rendering is shown as text, and the progress bar is hidden on both paths.
 */
package com.valvirex.homeschool.student.ui.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.valvirex.homeschool.student.R
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads a subject's study material (extra pdf_url) into the cache and shows every page.
 */
class PdfViewerActivity : AppCompatActivity() {

    private lateinit var pdfView: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)

        initViews()

        // Without a URL no download starts, and only the error text is shown.
        intent.getStringExtra("pdf_url")?.let { loadPdf(it) } ?: showError("No study material available")
    }

    private fun initViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar shows the subject name from the extras, or the generic study material title
        // when none is given.
        supportActionBar?.title = intent.getStringExtra("subject_name") ?: getString(R.string.study_material)

        pdfView = findViewById(R.id.pdfView)
        progressBar = findViewById(R.id.progressBar)
        errorTextView = findViewById(R.id.errorTextView)
    }

    private fun loadPdf(pdfUrl: String) {
        lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            try {
                // Network and file work run on the IO dispatcher, and the bitmaps are handed back
                // to the main thread for the views.
                val pages = withContext(Dispatchers.IO) {
                    // A fixed cache file name means each load overwrites the previously downloaded
                    // material.
                    val file = File(cacheDir, "study_material.pdf")
                    // use closes the network stream and the file stream even when copying fails;
                    // the exception then reaches the catch below.
                    URL(pdfUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                    renderPages(file)
                }
                // Pages are added in index order. adjustViewBounds lets each ImageView keep the
                // page's aspect ratio when scaled to the layout width.
                pages.forEach { page ->
                    pdfView.addView(ImageView(this@PdfViewerActivity).apply {
                        adjustViewBounds = true
                        setImageBitmap(page)
                    })
                }
            } catch (e: Exception) {
                // The exception's own message is appended, so the user sees why the download or
                // rendering failed.
                showError("Could not open the study material: ${e.message}")
            }
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Opens the cached file read-only, and for each page index from 0 to pageCount - 1 renders
     * that page into a bitmap of the size the page reports. The descriptor, the renderer and every
     * page are closed by use, including when rendering throws.
     */
    private fun renderPages(file: File): List<Bitmap> =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                (0 until renderer.pageCount).map { index ->
                    renderer.openPage(index).use { page ->
                        Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also {
                            // A new bitmap is transparent; filling it with white first keeps pages
                            // without their own background readable.
                            it.eraseColor(Color.WHITE)
                            page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        }
                    }
                }
            }
        }

    private fun showError(message: String) {
        errorTextView.text = message
        errorTextView.visibility = View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's Up arrow closes this screen instead of navigating elsewhere.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
