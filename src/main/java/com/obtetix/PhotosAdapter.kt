/*
 * Feeds a card slider one page per video, then one page per photo; every page uses one layout that
 * holds both a video view and a photo view. Binding shows only the view for the item's kind, loads
 * its image with Glide and gives the holder the current photo list. Each holder's touch listener
 * tells taps from drags. A tap opens a video URL with an ACTION_VIEW intent or hands the photo to
 * the PhotosViewHolderHandler. Drags decide whether ancestor views may take the gesture.
 */
package com.obtetix

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.github.islamkhsh.CardSliderAdapter
import com.obtetix.model.Photos_full
import com.obtetix.model.Video
import com.obtetix.util.TomoExceptionLogger

import kotlin.math.abs

class PhotosAdapter(
    var photos: List<Photos_full>,
    val videos: List<Video>,
    val viewHolderHandler: PhotosViewHolderHandler
) : CardSliderAdapter<PhotosAdapter.PhotosViewHolder>() {

    override fun getItemCount(): Int {
        // Videos take the first positions and photos follow, so 2 videos and 3 photos give 5
        // pages.
        return videos.size + photos.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotosViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.product_photo, parent, false)
        return PhotosViewHolder(view, viewHolderHandler = viewHolderHandler)
    }

    override fun bindVH(holder: PhotosViewHolder, position: Int) {
        val photoImageView: PhotosFullImageView = holder.view.findViewById(R.id.product_photo_image)
        val videoImageView: VideoImageView = holder.view.findViewById(R.id.video_photo_image)
        val captionView: TextView = holder.view.findViewById(R.id.product_photo_caption)
        val playImageView: ImageView = holder.view.findViewById(R.id.play_image)

        // A position below videos.size is a video. Any other position indexes photos after
        // subtracting the video count, so position 3 with 2 videos shows photos[1].
        if (videos.size > position) {
            val video = videos[position]
            videoImageView.video = video
            videoImageView.visibility = View.VISIBLE
            Glide.with(holder.view).load(video.thumbnail_large)
                .transition(DrawableTransitionOptions.withCrossFade()).into(videoImageView)

            // Clearing the other view's model matters for recycled holders: setupImageActivity
            // checks the video first and would otherwise act on a stale item.
            photoImageView.photos_full = null
            photoImageView.visibility = View.GONE
            captionView.visibility = View.GONE
            playImageView.visibility = View.VISIBLE
        } else {
            val photo = photos[position - videos.size]
            photo.caption?.let {
                captionView.text = photo.caption
                captionView.visibility = View.VISIBLE
            } ?: run {
                captionView.visibility = View.GONE
            }

            photoImageView.photos_full = photo
            photoImageView.visibility = View.VISIBLE
            Glide.with(holder.view).load(photo.url_large)
                .transition(DrawableTransitionOptions.withCrossFade()).into(photoImageView)

            videoImageView.video = null
            videoImageView.visibility = View.GONE
            playImageView.visibility = View.GONE
        }
        // Set on every bind, so a tap always passes the adapter's current photos list.
        holder.photos = photos
    }

    class PhotosViewHolder(val view: View, var photos: List<Photos_full>? = null, val viewHolderHandler: PhotosViewHolderHandler) : RecyclerView.ViewHolder(view) {
        private val videoImageView: VideoImageView = view.findViewById(R.id.video_photo_image)
        private val photoImageView: PhotosFullImageView = view.findViewById(R.id.product_photo_image)

        /**
         * Both thresholds are in MotionEvent coordinate units. sideLeeway bounds a tap on both
         * axes and the horizontal drag test; verticalLeeway is used only for the vertical drag
         * test.
         */
        private val sideLeeway = 10f
        private val verticalLeeway = 5f

        private var initialXPosition = 0f
        private var initialYPosition = 0f

        init {
            view.setOnTouchListener { v, event ->
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        initialXPosition = event.x
                        initialYPosition = event.y
                        // Keep the ancestor views from intercepting touch events.
                        v.parent.parent.requestDisallowInterceptTouchEvent(true)
                        return@setOnTouchListener true
                    }
                    MotionEvent.ACTION_UP -> {
                        val deltaX = abs(event.x - initialXPosition)
                        val deltaY = abs(event.y - initialYPosition)

                        // This counts as a tap only if the finger moved less than 10 on both axes.
                        // A drift of 4 by 8 opens the item, while 4 by 12 does not.
                        if (deltaX < sideLeeway && deltaY < sideLeeway) {
                            setupImageActivity()
                        }
                        return@setOnTouchListener true
                    }
                    // Both checks run in order, so a move past both thresholds ends with the
                    // vertical one, and the ancestors regain interception. A drift of 12 sideways
                    // and 3 down keeps interception blocked.
                    MotionEvent.ACTION_MOVE -> {
                        if (abs(event.x - initialXPosition) > sideLeeway) {
                            // Horizontal drag: keep the gesture away from the ancestors
                            v.parent.parent.requestDisallowInterceptTouchEvent(true)
                        }
                        if (abs(event.y - initialYPosition) > verticalLeeway) {
                            // Vertical drag: let the ancestors take the gesture
                            v.parent.parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                    else -> { }
                }
                //Default. Required for consuming events
                return@setOnTouchListener true
            }
        }

        /**
         * Exceptions from parsing the URL, starting the activity or calling the handler are only
         * logged, so a link with no app to open it just fails quietly.
         */
        private fun setupImageActivity() {
            try {
                if (videoImageView.video != null) {
                    val uri = Uri.parse(videoImageView.video!!.url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    view.context.startActivity(intent)
                } else if (photoImageView.photos_full != null && photos != null) {
                    viewHolderHandler.selectedPhotoFrom(photoImageView.photos_full, photos!!)
                }
            }
            catch (e: Exception) {
                TomoExceptionLogger.logException(e)
            }
        }
    }
}
