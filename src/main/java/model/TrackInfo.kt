package model

import tracks.TracksState

/**
 * Snapshot of the track lists; the lists are copied because the selector clears its own on the
 * next change.
 */
class TrackInfo(
    audios: List<TrackItem>,
    texts: List<TrackItem>,
    videos: List<TrackItem>,
    selectedAudio: Int,
    selectedText: Int,
    selectedVideo: Int
) : TracksState {
    /**
     * The copies are taken at construction, so later changes to the passed lists do not show in
     * this snapshot.
     */
    override val audioTracks = audios.toList()
    override val textTracks = texts.toList()
    override val videoTracks = videos.toList()
    /**
     * The indices are positions within the copied lists above, -1 when none is selected.
     */
    override val selectedAudioIndex = selectedAudio
    override val selectedTextIndex = selectedText
    override val selectedVideoIndex = selectedVideo
}
