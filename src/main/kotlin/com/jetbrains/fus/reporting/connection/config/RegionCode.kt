/*
 * Each region's template takes a recorder path, then a product code.
 */
package com.jetbrains.fus.reporting.connection.config

enum class RegionCode(val eventLogSettingsURLTemplate: String) {
    ALL("https://resources.jetbrains.com/storage/fus/config/v4/%s/%s.json"),
    CN("https://resources.jetbrains.com.cn/storage/fus/config/v4/%s/%s.json");
}
