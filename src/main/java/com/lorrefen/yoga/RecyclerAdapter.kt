/*
 * Backs a RecyclerView list of exercises from parallel string-array resources: ids, names and
 * asset image paths. Each row shows an image decoded from assets and opens DetailActivity when
 * tapped. At construction, each exercise id is matched case-insensitively against
 * MainActivity.videosList to build a per-position video URL table, so that list must be filled
 * before the adapter is created. Rows and the overflow popup both read that table to decide
 * whether play controls appear.
 */
package com.lorrefen.yoga

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

class RecyclerAdapter(var context: Context) : RecyclerView.Adapter<RecyclerAdapter.ViewHolder>() {

    val ids: Array<String> = context.resources.getStringArray(R.array.exIds)
    val names: Array<String> = context.resources.getStringArray(R.array.exe_names)
    var images: Array<String> = context.resources.getStringArray(R.array.images)
    var options: BitmapFactory.Options = BitmapFactory.Options()
    private var videoUrl: Array<String?>
    private lateinit var popup : PopupMenu

    init {
        options.inScaled = true
        // A sample size of 5 makes the decoder produce a much smaller bitmap than the asset, which
        // keeps memory use per row down.
        options.inSampleSize = 5

        // An entry stays null when no video matches its id; later checks treat null and empty
        // alike as having no video.
        videoUrl = arrayOfNulls(ids.size)

        for (i in ids.indices) {
            println(">>>> ids::::" + ids[i])
            // Every video is compared with every id, so a later match in videosList overwrites an
            // earlier one for the same id.
            for (j in MainActivity.videosList.indices) {
                println(">>>> ids 11::::" + MainActivity.videosList[j].videoId)
                if (ids[i].equals(MainActivity.videosList[j].videoId, true)) {
                    println(">>>> ids 22::::" + MainActivity.videosList[j].videoUrl)
                    videoUrl[i] = MainActivity.videosList[j].videoUrl

                }
            }
        }

    }

    /**
     * The count comes from names, so ids and images need at least as many entries, or binding
     * indexes past their ends.
     */
    override fun getItemCount(): Int {
        return names.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = names[position]
        // use closes the asset stream once the bitmap is decoded.
        holder.img.setImageBitmap(context.assets.open(images[position]).use { BitmapFactory.decodeStream(it, null, options) })

        // The listener keeps the position from this bind, and it passes isFullScreen as true.
        holder.mainLayout.setOnClickListener {
            context.startActivity(Intent(context, DetailActivity::class.java).putExtra("type", DetailActivity.TYPE_EXE_DETAILS).putExtra(DetailActivity.EXTRA_EXE_POS, position).putExtra("vid_url", videoUrl[position]).putExtra("vid_name", names[position]).putExtra("isFullScreen", true))

        }

        holder.txtMoreOptions.setOnClickListener {
            showPopupMenu(holder.txtMoreOptions,position)
        }
        if (videoUrl[position] == null || videoUrl[position] == "") {
            holder.imgPlay.visibility = View.GONE
        } else {
            holder.imgPlay.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val convertView: View = LayoutInflater.from(context).inflate(R.layout.exe_list_item, parent, false)
        return ViewHolder(convertView)
    }

    class ViewHolder(var itemview: View) : RecyclerView.ViewHolder(itemview) {
        var img: ImageView = itemview.findViewById(R.id.list_img)
        var imgPlay: ImageView = itemview.findViewById(R.id.imgPlay)
        var title: TextView = itemview.findViewById(R.id.list_txt)
        var txtMoreOptions: TextView = itemview.findViewById(R.id.txtMoreOption)
        var mainLayout: RelativeLayout = itemview.findViewById(R.id.mainLayout)
    }

    /**
     * Keeps at most one popup open: any earlier popup is dismissed before a new one, anchored to
     * the tapped view, replaces it in the shared field.
     */
    private fun showPopupMenu(txtMoreOptions: View, position : Int) {
        //creating a popup menu
        if(::popup.isInitialized)
        {
            popup.dismiss()
        }
         popup = PopupMenu(context, txtMoreOptions)
        //inflating menu from xml resource
        popup.inflate(R.menu.video_list_menu)

        val playItem = popup.menu.findItem(R.id.playNow)
        if (videoUrl[position] == null || videoUrl[position] == "") {
            playItem.isVisible = false
        } else {
            playItem.isVisible = true
        }
        //adding click listener
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.playNow -> {
                    context.startActivity(Intent(context, DetailActivity::class.java).putExtra("type", DetailActivity.TYPE_EXE_DETAILS).putExtra(DetailActivity.EXTRA_EXE_POS, position).putExtra("vid_url", videoUrl[position]).putExtra("vid_name", names[position]).putExtra("isFullScreen", true))
                }
                // Opens the same detail screen as Play Now, but with isFullScreen false.
                R.id.viewDetail -> {
                    context.startActivity(Intent(context, DetailActivity::class.java).putExtra("type", DetailActivity.TYPE_EXE_DETAILS).putExtra(DetailActivity.EXTRA_EXE_POS, position).putExtra("vid_url", videoUrl[position]).putExtra("vid_name", names[position]).putExtra("isFullScreen", false))

                }

            }
            // Returning false tells PopupMenu the click was not consumed, even after an activity
            // was started.
            false
        }
        popup.show()

    }


}
