package com.galvivo.base

/**
 * The SDK's file provider (authority "<applicationId>.provider", paths in res/xml/hive_file_paths.xml);
 * files under the app's external files dir are shared through it.
 */
class FileProvider : androidx.core.content.FileProvider()
