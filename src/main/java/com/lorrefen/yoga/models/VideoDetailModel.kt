/*
 * Holds the id, name, URL and image URL of one video.
 */
package com.lorrefen.yoga.models

class VideoDetailModel {

    lateinit var videoId : String
    lateinit var videoName : String
    lateinit var videoUrl : String
    lateinit var videoImageUrl : String

}
