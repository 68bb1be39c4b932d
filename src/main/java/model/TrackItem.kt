package model

import android.util.Pair

/**
 * One selectable track: its id, display name, language and sample MIME type, and where it sits in
 * the player's track groups (group position, track index within the group).
 */
class TrackItem(
    val id: String,
    val name: String,
    val language: String?,
    val mimeType: String?,
    val indexPair: Pair<Int, Int>
)
