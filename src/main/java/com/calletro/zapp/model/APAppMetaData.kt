package com.calletro.zapp.model

import com.calletro.util.AppData

/**
 * Builds the URLs of the remote files (configurations, layouts with their cell styles and presets
 * mapping, pipes endpoints) under the base URL of the settings property "remoteFilesBaseUrl".
 */
object APAppMetaData {

    /**
     * Read on every use. The property must be set, since a null fails here. Trailing slashes are
     * trimmed so each join has one slash.
     */
    private val baseUrl get() = AppData.getProperty("remoteFilesBaseUrl").trimEnd('/')

    /**
     * With base "b/", buildCellStylesUrl("x") gives "b/layouts/x/cell_styles.json".
     */
    fun buildUrl(folder: String, fileName: String) = "$baseUrl/$folder/$fileName"

    fun buildCellStylesUrl(layoutId: String) = buildUrl("layouts/$layoutId", "cell_styles.json")

    fun buildPresetsMappingUrl(layoutId: String) = buildUrl("layouts/$layoutId", "presets_mapping.json")

    fun buildPipesEndpointUrl(fileName: String) = buildUrl("pipes", fileName)
}
