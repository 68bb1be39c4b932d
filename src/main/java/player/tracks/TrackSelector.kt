/*
 * Keeps lists of the audio, text and video tracks a PlayerExo can play, and turns choices made by
 * index or by id into track selection overrides on a DefaultTrackSelector. The init block creates
 * the selector, binds it to this object and the bandwidth meter, and sets the starting language
 * preferences. Each player tracks event runs through onTracksChanged. That method rebuilds the
 * three lists and their selected positions through rebuildTrackLists and addTracksFromGroup, then
 * sends buildTrackInfo to the player. The selection methods rely on trackGroups from the latest
 * rebuild, because every TrackItem stores a group and track index pair into it.
 */
package player.tracks

import android.content.Context
import android.os.SystemClock
import android.util.Pair
import com.calletro.quickbrickplayerplugin.playerexo.PlayerExo
import com.calletro.util.APLogger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.trackselection.TrackSelector.InvalidationListener
import com.google.android.exoplayer2.ui.TrackNameProvider
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.common.collect.ImmutableList
import model.TrackInfo
import model.TrackItem

class TrackSelector(
    private val player: PlayerExo,
    private val context: Context,
    private var bandwidthMeter: BandwidthMeter,
) : Player.Listener,
    InvalidationListener {
    companion object {
        const val TAG = "PlayerExo/TrackSelector"
    }
    /**
     * Assigned in the init block below, which runs after the field initializers above it. All
     * language, renderer and override changes go through this one instance.
     */
    val trackSelector: DefaultTrackSelector

    private var groupCount = -1

    /**
     * All three lists are cleared and refilled on each rebuild. An item's position here is the
     * index taken by the select methods and reported in TrackInfo.
     */
    private var audioTracks = mutableListOf<TrackItem>()
    private var textTracks = mutableListOf<TrackItem>()
    private var videoTracks = mutableListOf<TrackItem>()

    /**
     * Used only to log unsupported-type errors once for each distinct Tracks value, not on every
     * callback.
     */
    private var lastTracks: Tracks? = null
    /**
     * Stays null until the first rebuild. Until then applyTrackOverride logs an error and changes
     * nothing.
     */
    private var trackGroups: ImmutableList<Tracks.Group>? = null

    /**
     * A value of -1 means no track of that type is known to be selected. For video it also marks
     * the automatic choice.
     */
    private var selectedAudioIndex = -1
    private var selectedTextIndex = -1
    private var selectedVideoIndex = -1

    /**
     * Null until setTextEnabled is first called, so that first call always counts as a change and
     * always reports.
     */
    private var textEnabled: Boolean? = null
    /**
     * Zero means never set. onTracksChanged sets it only the first time, after which only
     * markUpdated moves it.
     */
    private var lastUpdateTime = 0L
    /**
     * Still true when the init block reads it, because this initializer runs first.
     */
    private var audioDefaultLanguage = true

    /**
     * The renderer change applies to every text renderer and takes effect whether or not the value
     * changed. Only the report to the player is skipped when the value is the same. For example,
     * calling true then true reports once.
     */
    fun setTextEnabled(enabled: Boolean) {
        val changed = textEnabled != enabled
        textEnabled = enabled

        val paramsBuilder = trackSelector.buildUponParameters()
        // Before any media has been mapped this is null, so no renderer is touched. The parameters
        // are still set again and textEnabled is still recorded.
        trackSelector.currentMappedTrackInfo?.let { trackSelectorInfo ->
            TrackPreferences.getRendererIndices(trackSelectorInfo, C.TRACK_TYPE_TEXT).forEach {
                paramsBuilder.setRendererDisabled(it, !enabled)
            }
        }
        trackSelector.setParameters(paramsBuilder.build())

        if (changed) {
            player.onTracksChanged(buildTrackInfo())
        }
    }

    /**
     * Reports the text selection as -1 whenever text is disabled or setTextEnabled has never been
     * called.
     */
    fun buildTrackInfo(): TrackInfo {
        return TrackInfo(
            audios = audioTracks,
            texts = textTracks,
            videos = videoTracks,
            selectedAudio = selectedAudioIndex,
            selectedText = if (textEnabled == true) selectedTextIndex else -1,
            selectedVideo = selectedVideoIndex
        )
    }

    /**
     * The index is a position in audioTracks. An index at or past the list size is ignored without
     * logging.
     */
    fun selectAudioTrack(index: Int) {
        if (index < audioTracks.size) {
            selectedAudioIndex = index
            applyTrackOverride(audioTracks[index].indexPair, C.TRACK_TYPE_AUDIO)
        }
    }

    fun selectAudioTrackById(trackId: String) {
        APLogger.info(TAG, "Selecting audio track with id '$trackId'")
        // If more than one item has the same id, the first one wins.
        val index = audioTracks.indexOfFirst { it.id == trackId }
        if (index >= 0) {
            selectAudioTrack(index)
        } else {
            APLogger.error(TAG, "Could not find audio track with id '$trackId'")
        }
    }

    fun selectTextTrack(index: Int) {
        if (index < textTracks.size) {
            selectedTextIndex = index
            applyTrackOverride(textTracks[index].indexPair, C.TRACK_TYPE_TEXT)
        }
    }

    fun selectTextTrackById(trackId: String) {
        APLogger.info(TAG, "Selecting text track with id '$trackId'")
        val index = textTracks.indexOfFirst { it.id == trackId }
        if (index >= 0) {
            selectTextTrack(index)
        } else {
            APLogger.error(TAG, "Could not find text track with id '$trackId'")
        }
    }

    /**
     * Clears every override of this track type before adding the new one, so a series of calls
     * leaves only the latest choice for that type. indexPair.first must index the same trackGroups
     * snapshot that the TrackItem was built from. Both are set together in rebuildTrackLists.
     */
    fun applyTrackOverride(indexPair: Pair<Int, Int>, trackType: Int) {
        val group = trackGroups?.getOrNull(indexPair.first)
        if (group == null) {
            APLogger.error(TAG, "Could not find group with index $indexPair")
            return
        }

        val trackGroup = group.mediaTrackGroup
        val trackIndex = indexPair.second

        // The override names one track within the group, taken from indexPair.second.
        val override = TrackSelectionOverride(trackGroup, trackIndex)
        trackSelector.setParameters(trackSelector.parameters.buildUpon().clearOverridesOfType(trackType).addOverride(override).build())
    }

    fun selectVideoTrack(index: Int) {
        if (index < videoTracks.size) {
            selectedVideoIndex = index
            applyTrackOverride(videoTracks[index].indexPair, C.TRACK_TYPE_VIDEO)
        }
    }

    fun selectVideoTrackById(trackId: String?) {
        if (trackId == null) {
            // Auto video track doesn't have id, so we mark it by setting index to -1
            selectedVideoIndex = -1
            return
        }
        APLogger.info(TAG, "Selecting video track with id '$trackId'")
        val index = videoTracks.indexOfFirst { it.id == trackId }
        if (index >= 0) {
            selectVideoTrack(index)
        } else {
            APLogger.error(TAG, "Could not find text track with id '$trackId'")
        }
    }

    /**
     * A null language leaves the current text preference unchanged.
     */
    fun setPreferredTextLanguage(language: String?) {
        language?.let { trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(it).build()) }
    }

    /**
     * Unlike the text setter, a null here is passed to the builder rather than skipped.
     */
    fun setPreferredAudioLanguage(language: String?) {
        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(language).build())
    }

    init {
        trackSelector = DefaultTrackSelector(context)
        trackSelector.init(this, bandwidthMeter)

        val preferredTextLanguage = TrackPreferences.getPreferredLocale()
        val preferredLanguages =
            TrackPreferences.getPreferredAudioLanguages(audioDefaultLanguage).toTypedArray()

        val selectedAudioLanguage = TrackPreferences.getSelectedAudioLanguage()
        // A stored "auto" or a missing value falls back to the preferred locale. For example, with
        // "auto" stored, the audio preference becomes getPreferredLocale().
        val preferredAudioLanguage = if (selectedAudioLanguage == null || selectedAudioLanguage == "auto") {
            preferredTextLanguage
        } else {
            selectedAudioLanguage
        }

        // Starts from a fresh builder, so these values replace the selector's parameters as a
        // whole. Undetermined text languages are allowed whenever any audio language is stored,
        // including "auto".
        trackSelector.setParameters(
            DefaultTrackSelector.Parameters.Builder(context)
                .setSelectUndeterminedTextLanguage(selectedAudioLanguage != null)
                .setPreferredAudioLanguage(preferredAudioLanguage)
                .setPreferredAudioLanguages(*preferredLanguages)
                .build()
        )
    }

    /**
     * The selected positions are reset and then overwritten by each group that reports a selected
     * track. With several groups of one type, the last such group decides. Example: audio group 0
     * selected at position 0 and audio group 3 selected at position 2 gives selectedAudioIndex 2.
     */
    fun rebuildTrackLists(tracks: Tracks) {
        textTracks.clear()
        audioTracks.clear()
        videoTracks.clear()

        selectedTextIndex = -1
        selectedAudioIndex = -1
        selectedVideoIndex = -1

        val resources = context.resources
        val nameProvider = RoleTrackNameFormatter(resources)

        trackGroups = tracks.groups
        // The index counts every group, including skipped empty ones, so it matches positions in
        // trackGroups.
        tracks.groups.forEachIndexed { index, group ->
            if (group.mediaTrackGroup.length > 0) {
                val trackGroup = group.mediaTrackGroup
                when (group.type) {
                    C.TRACK_TYPE_AUDIO -> {
                        val audioIndex = addTracksFromGroup(
                            trackGroup,
                            "audio",
                            index,
                            nameProvider,
                            group,
                            audioTracks,
                            shouldSelectFirstAudioTrack = TrackPreferences.shouldSelectFirstAudioTrack()
                        )
                        if (audioIndex != -1) {
                            selectedAudioIndex = audioIndex
                        }
                    }

                    C.TRACK_TYPE_VIDEO -> {
                        val videoIndex = addTracksFromGroup(
                            trackGroup,
                            "video",
                            index,
                            nameProvider,
                            group,
                            videoTracks
                        )
                        if (videoIndex != -1) {
                            selectedVideoIndex = videoIndex
                        }
                    }

                    C.TRACK_TYPE_TEXT -> {
                        val textIndex = addTracksFromGroup(
                            trackGroup,
                            "text",
                            index,
                            nameProvider,
                            group,
                            textTracks
                        )
                        if (textIndex != -1) {
                            selectedTextIndex = textIndex
                        }
                    }
                }
            }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        APLogger.debug(TAG, "onTracksChanged")
        // While an ad plays, the lists keep the content's tracks and the player is not notified.
        if (player.isPlayingAd) {
            APLogger.debug(TAG, "Player is playing Ad, ignoring onTracksChanged event")
            return
        }

        groupCount = tracks.groups.size

        rebuildTrackLists(tracks)

        // The lists are rebuilt and reported on every call. This comparison only limits the
        // support checks and their logging.
        if (tracks != lastTracks) {
            val mappedTrackInfo = this.trackSelector.currentMappedTrackInfo

            if (mappedTrackInfo != null) {
                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    APLogger.error(TAG, "Unsupported video track type")
                }
                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    APLogger.error(TAG, "Unsupported audio track type")
                }
            }

            lastTracks = tracks
        }

        player.onTracksChanged(buildTrackInfo())
        if (0L == lastUpdateTime) {
            lastUpdateTime = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Appends the group's supported tracks to trackList, which may already hold tracks from
     * earlier groups of the same type. It returns the list position of the track the player has
     * selected, or -1 if that track was not added.
     */
    fun addTracksFromGroup(
        trackGroup: TrackGroup,
        groupName: String,
        groupIndex: Int,
        trackNameProvider: TrackNameProvider,
        groupInfo: Tracks.Group,
        trackList: MutableList<TrackItem>,
        shouldSelectFirstAudioTrack: Boolean = false,
        filterSameLanguages: Boolean = false
    ): Int {
        val length = trackGroup.length
        var selectedIndex = -1
        for (trackIndex in 0 until length) {
            val format = trackGroup.getFormat(trackIndex)

            val isSupported = groupInfo.isTrackSupported(trackIndex)

            if (!isSupported) {
                APLogger.debug(TAG, "Track $trackIndex $format is not supported")
                continue
            }

            val language = format.language

            // Returns -1 at the first track whose language is already listed. Tracks of this group
            // added before that point stay in trackList.
            if (filterSameLanguages && language != null) {
                if (trackList.any { it.language == language }) {
                    APLogger.debug(
                        TAG,
                        "Track group $groupIndex was filtered out because filterSameLanguage flag is enabled"
                    )
                    return -1
                }
            }

            // Gives names such as "audio:2:0", with format.id appended as a fourth field when it is
            // not empty.
            val organizedName =
                if (!format.id.isNullOrEmpty())
                    "$groupName:$groupIndex:$trackIndex:${format.id}"
                else
                    "$groupName:$groupIndex:$trackIndex"
            val trackIndexPair = Pair.create(groupIndex, trackIndex)
            val trackName = trackNameProvider.getTrackName(format)

            // Display names must be unique across the whole list. A later track with a repeated
            // name is dropped even when it is the selected one, so its selection is not reported.
            if (trackList.none { it.name == trackName }) {
                val mimeType = format.sampleMimeType

                // Remember the position of the currently selected track
                if (groupInfo.isTrackSelected(trackIndex)) {
                    // The position is taken before the add, so it is the new item's index in the
                    // combined list.
                    selectedIndex = trackList.size
                }

                val trackItem = TrackItem(
                    organizedName,
                    trackName,
                    language,
                    mimeType,
                    trackIndexPair
                )

                trackList.add(trackItem)

                // With the flag set, stops after the first added track whenever groupInfo.isSelected() is
                // true.
                if (shouldSelectFirstAudioTrack && groupInfo.isSelected) {
                    return selectedIndex
                }
            }
        }

        return selectedIndex
    }

    /**
     * Replaces only the ordered list of preferred audio languages. The single preferred audio
     * language set in init is left as it is.
     */
    fun updatePreferredAudioLanguages(useDefaultLanguage: Boolean) {
        audioDefaultLanguage = useDefaultLanguage
        val languagesList = TrackPreferences.getPreferredAudioLanguages(audioDefaultLanguage)
        val paramsBuilder = trackSelector.buildUponParameters()
        paramsBuilder.setPreferredAudioLanguages(*languagesList.toTypedArray())
        trackSelector.setParameters(paramsBuilder.build())
    }

    /**
     * True when no time has been recorded, or when under 1500 ms have passed since the recorded
     * time. Example: marked at 10,000 ms, allowed at 11,000 ms, not allowed at 11,600 ms.
     */
    val isUpdateAllowed: Boolean
        get() = 0L == lastUpdateTime || lastUpdateTime + 1500 > SystemClock.elapsedRealtime()

    fun markUpdated() {
        lastUpdateTime = SystemClock.elapsedRealtime()
    }

    /**
     * Only logs. Invalidation does not trigger a rebuild.
     */
    override fun onTrackSelectionsInvalidated() {
        APLogger.debug(TAG, "onTrackSelectionsInvalidated")
    }

    /**
     * Must be called for onTracksChanged to receive the player's track events.
     */
    fun addPlayerListener(exoplayer: ExoPlayer) {
        exoplayer.addListener(this)
    }
}
