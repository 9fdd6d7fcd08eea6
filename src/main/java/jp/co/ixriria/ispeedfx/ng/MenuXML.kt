/*
 * Parses a menu XML string with a pull parser into categories, each with a name and a list of
 * entries. load walks the whole document and joins the text under category_name into the current
 * category's name. It hands each content element to readContent, which reads events up to that
 * element's end tag and returns one entry. A category is kept only if its end tag is reached with
 * a non-empty name and at least one entry.
 */
package jp.co.ixriria.ispeedfx.ng

import android.util.Xml
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

// メニューのXMLを取り扱う
class MenuXML {

    /**
     * One menu entry; every field starts empty or false, so a content element that lacks a child
     * still yields an entry.
     */
    class MenuContent {
        var ssoFlag: Boolean = false
        var name: String = ""
        var url: String = ""
        var sitecatalystPageName: String = ""
    }

    class MenuCategory {
        var name: String = ""
        var contents : MutableList<MenuContent> = mutableListOf()
    }

    /**
     * Rebuilt on each load call, and left empty when parsing throws.
     */
    var categories: MutableList<MenuCategory> = mutableListOf()

    fun load(string: String) : Boolean {
        try {
            this.categories.clear()

            // Entries read before any category end tag go into this object, even if no category
            // start tag came first.
            var category = MenuCategory()

            // XMLのパーサーを作成
            // XMLの内容を解析してリストに格納する
            val parser: XmlPullParser = Xml.newPullParser()
            parser.setInput(StringReader(string))

            // category_nameタグ以降のテキストをカテゴリ名として連結する
            var isCategory = false
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                val eventType = parser.eventType
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        val tag = parser.name
                        when (tag) {
                            "category_name" -> {
                                isCategory = true
                            }
                            "content" -> {
                                // readContent returns with the parser on the content end tag, so
                                // the parser.next below moves past it and this loop never sees
                                // that end tag.
                                readContent(parser)?.let {
                                    category.contents.add(it)
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when (parser.name) {
                            "category_name" -> {
                                isCategory = false
                            }
                            "category" -> {
                                // A category with an empty name or no entries is dropped along
                                // with its entries, because the object is replaced either way.
                                if (category.name.isNotEmpty() && category.contents.isNotEmpty()) {
                                    // 次のカテゴリに進む
                                    this.categories.add(category)
                                }
                                category = MenuCategory()
                            }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        if (isCategory) {
                            val patternTab = Regex("[\\n\\t]")
                            // Text may come in several events, so the pieces are appended; only
                            // newlines and tabs are removed, e.g. "\n\tFX News\n" becomes "FX
                            // News" while spaces stay, and text in tags nested inside
                            // category_name is added too.
                            category.name += patternTab.replace(parser.text, "")
                        }
                    }
                }
                parser.next()
            }
        } catch (_: Exception) {
            // 例外時は空にして正常終了とする
            this.categories.clear()
        }
        // Returns true even after a failure; an empty categories list is the only sign, and a
        // document with no complete category gives the same result.
        return true
    }

    /**
     * Needs the parser on a content start tag; it advances until the content end tag and returns a
     * non-null entry, while parser exceptions pass up to load.
     */
    fun readContent(parser: XmlPullParser) : MenuContent? {
        val patternTab = Regex("[\\n\\t]")
        var content = MenuContent()
        // 必要な情報を読み取る
        var parsedTag = ""
        var ssoFlgFound = false
        while (true) {
            val eventType = parser.eventType
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    // parsedTag keeps the last start tag until its end tag, so text after a
                    // child's end tag is not added to that child.
                    parsedTag = parser.name
                }
                XmlPullParser.TEXT -> {
                    // Tag names are lowercased here, so <Name> or <URL> match, but the content
                    // end-tag check below is case-sensitive.
                    when (parsedTag.lowercase()) {
                        "name" -> {
                            content.name += patternTab.replace(parser.text, "")
                        }
                        "url" -> {
                            content.url += patternTab.replace(parser.text, "")
                        }
                        "sso_flg" -> {
                            if (!ssoFlgFound) {
                                // Only the first text event counts and it must be exactly "ON";
                                // "on" or " ON" give false, as does a missing sso_flg element.
                                content.ssoFlag = parser.text == "ON"
                                ssoFlgFound = true
                            }
                        }
                        "sitecatalyst_page_name" -> {
                            content.sitecatalystPageName += patternTab.replace(parser.text, "")
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "content") {
                        return content
                    }
                    // Clearing here keeps whitespace between child elements out of every field.
                    parsedTag = ""
                }
            }
            parser.next()
        }
    }
}
