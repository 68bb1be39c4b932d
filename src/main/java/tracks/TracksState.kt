package tracks

import model.TrackItem

/**
 * Track lists of the current media, one per type, with the position of the selected item in each
 * list (-1 when none is selected).
 */
interface TracksState {
    val audioTracks: List<TrackItem>
    val textTracks: List<TrackItem>
    val videoTracks: List<TrackItem>
    /**
     * Each index refers to the list of its own type above.
     */
    val selectedAudioIndex: Int
    val selectedTextIndex: Int
    val selectedVideoIndex: Int
}
