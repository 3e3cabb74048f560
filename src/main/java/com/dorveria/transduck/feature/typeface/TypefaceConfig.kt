/*
 * Gives each typeface alias its display name, download address, size text, icon, file extension
 * and storage paths. An alias is built-in exactly when it is missing from the address map.
 * Built-in aliases always count as downloaded. Each other alias counts as downloaded once its file
 * exists at the external path from FileStorage. Downloads first go to a cache path with the same
 * name and extension.
 */
package com.dorveria.transduck.feature.typeface

import com.dorveria.transduck.R
import com.dorveria.transduck.feature.cache.FileStorage
import java.io.File

object TypefaceConfig {

  /**
   * linkedMapOf keeps insertion order, so iterating gives tehei first and xiaowei last. This is
   * the only map here that lists tehei.
   */
  val displayNames = linkedMapOf(
    "tehei" to "特黑",
    "cuhei" to "粗黑",
    "xihei" to "细黑",
    "cusong" to "粗宋",
    "kuaileti" to "快乐体",
    "huangyou" to "黄油",
    "wenyi" to "文艺",
    "xiaowei" to "小薇"
  )

  /**
   * The keys of this map decide isBuiltIn: any alias not present, including tehei, unknown names
   * and null, counts as built-in.
   */
  private val typefaceAddressMap = hashMapOf(
    "cuhei" to "https://assets.example/NotoSansHans-Medium.otf",
    "xihei" to "https://assets.example/NotoSansHans-DemiLight.otf",
    "cusong" to "https://assets.example/SourceHanSerifCN-Heavy.otf",
    "kuaileti" to "https://assets.example/Kuai_Le.ttf",
    "huangyou" to "https://assets.example/QingkeHuangyou.ttf",
    "wenyi" to "https://assets.example/Wenyi.ttf",
    "xiaowei" to "https://assets.example/XiaoweiLogo.otf"
  )

  /**
   * These are display strings, not byte counts; aliases missing here fall back to 5.0MB in
   * getFileSize.
   */
  private val fileSizes = hashMapOf(
    "cuhei" to "8.4MB",
    "xihei" to "8.3MB",
    "cusong" to "11.3MB",
    "kuaileti" to "1.7MB",
    "huangyou" to "9.7MB",
    "wenyi" to "4.0MB",
    "xiaowei" to "4.1MB"
  )

  private val iconResIds = hashMapOf(
    "cuhei" to R.drawable.icon_cuhei,
    "xihei" to R.drawable.icon_xihei,
    "cusong" to R.drawable.icon_cusong,
    "kuaileti" to R.drawable.icon_kuaileti,
    "huangyou" to R.drawable.icon_huangyou,
    "wenyi" to R.drawable.icon_wenyi,
    "xiaowei" to R.drawable.icon_xiaowei
  )


  /**
   * Throws for built-in aliases such as tehei, which have no URL entry. The setting
   * transduck.fontHost (a system property), where given, names the font host in place of
   * https://assets.example/.
   */
  fun getDownloadUrl(typefaceAlias: String): String {
    return typefaceAddressMap[typefaceAlias]!!.replace("https://assets.example/", System.getProperty("transduck.fontHost", "https://assets.example/"))
  }

  fun isDownloaded(s: String?): Boolean {
    if (isBuiltIn(s)) {
      // 内置字体直接返回 true
      return true;
    }
    // This line is reached only for aliases in the address map, so s is non-null here. It checks
    // the final external path, not the temp one.
    val filePath = getFilePath(s!!)
    return File(filePath).exists()
  }

  fun getTempPath(typefaceAlias: String): String {
    // This has the same name and extension as getFilePath but sits in the cache area.
    // TypefaceDownloader writes here and copies the file over after completion.
    return FileStorage.cacheFilePath(
      "typeface",
      typefaceAlias,
      getFileExtension(typefaceAlias)
    )
  }

  @JvmStatic
  fun getFilePath(typefaceAlias: String): String {
    return FileStorage.externalFilePath(
      "typeface",
      typefaceAlias,
      getFileExtension(typefaceAlias)
    )
  }

  // 是否内置字体？
  @JvmStatic
  fun isBuiltIn(s: String?) = !typefaceAddressMap.keys.contains(s)

  private fun getFileExtension(typefaceAlias: String): String {
    // Only these three aliases get ttf. Every other alias, unknown ones included, gets otf.
    when (typefaceAlias) {
      "wenyi",
      "kuaileti",
      "huangyou" -> return "ttf"
    }
    return "otf"
  }

  fun getFileSize(typefaceAlias: String): String {
    return fileSizes[typefaceAlias] ?: "5.0MB"
  }

  // 获取字体的 icon 资源 ID，如果没有对应的 icon 则返回默认 icon
  fun getIconResId(typefaceAlias: String): Int {
    return iconResIds[typefaceAlias] ?: R.drawable.icon_tehei
  }
}
