package com.cybevio.player

import com.cybevio.player.data.epg.XmltvParser
import com.cybevio.player.utils.M3uPlaylistParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsersTest {

    @Test
    fun m3uEntriesNeedAUrlAndFallBackWhenAttributesAreMissing() {
        val text = "\ufeff#EXTM3U\r\n" +
            "#EXTINF:-1 xtvg-id=\"no\" tvg-id=\"news.uk\" tvg-logo=\"http://l/n.png\" group-title=\"News\",News HD\r\n" +
            "http://s/1.ts\n" +
            "#EXTINF:-1 tvg-name=\"Lost\",\n" +                       // replaced before its URL
            "#EXTINF:-1 tvg-name=\"Sports\" group-title=\"Misc\",\n" +
            "#EXTGRP:Sport\n" +
            "http://s/2.ts\n" +
            "http://s/orphan.ts\n" +
            "#EXTINF:-1,\n" +
            "http://s/3.ts\n"

        val channels = M3uPlaylistParser.parse(text)

        assertEquals(listOf("m3u-1", "m3u-2", "m3u-3"), channels.map { it.id })
        assertEquals(listOf("News HD", "Sports", "Channel 3"), channels.map { it.name })
        assertEquals(listOf("http://s/1.ts", "http://s/2.ts", "http://s/3.ts"), channels.map { it.url })
        assertEquals("news.uk", channels[0].epgId)
        assertEquals("http://l/n.png", channels[0].logo)
        assertEquals("Sport", channels[1].category)
        assertNull(channels[2].groupTitle)
        // A comma inside a quoted value belongs to the value.
        val quoted = M3uPlaylistParser.parse("#EXTINF:-1 group-title=\"News, Weather\" tvg-id=\"nw\",News 24\nhttp://s/4.ts").single()
        assertEquals(listOf("News, Weather", "nw", "News 24"), listOf(quoted.groupTitle, quoted.epgId, quoted.name))
        assertTrue(M3uPlaylistParser.parse("").isEmpty())
        assertTrue(M3uPlaylistParser.fetchAndParse("not a url").isEmpty())
    }

    @Test
    fun xmltvDeliversChannelsAndValidProgrammes() {
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <channel id="news.uk"><display-name>News</display-name><display-name> News HD </display-name></channel>
              <channel id="blank"><display-name> </display-name></channel>
              <programme start="20240131201500 +0100" stop="20240131211500 +0100" channel="news.uk">
                <title>Evening News</title><desc>  Headlines  </desc><category>News</category><category>Other</category>
                <rating><value>PG</value></rating>
              </programme>
              <programme start="20240131211500 +0100" stop="20240131201500 +0100" channel="news.uk"><title>Reversed</title></programme>
              <programme start="20240131211500 +0100" channel="news.uk"><title>No stop</title></programme>
              <programme start="20240131211500 +0000" stop="20240131220000 +0000" channel="news.uk"><title> </title></programme>
            </tv>"""
        val channels = mutableListOf<XmltvParser.ChannelInfo>()
        val programs = mutableListOf<XmltvParser.Program>()
        var progress = -1

        val count = XmltvParser.parse(xml.byteInputStream(), object : XmltvParser.Callback {
            override fun onChannel(channel: XmltvParser.ChannelInfo) { channels += channel }
            override fun onProgram(program: XmltvParser.Program) { programs += program }
            override fun onProgress(programsParsed: Int) { progress = programsParsed }
            override fun isCancelled() = false
        })

        assertEquals(2, count)
        assertEquals(2, progress)
        assertEquals(listOf("News", "News HD"), channels.single().displayNames)
        val first = programs[0]
        assertEquals(XmltvParser.parseTime("20240131191500 +0000"), first.startTime)
        assertEquals(3_600_000L, first.endTime - first.startTime)
        assertEquals("Headlines", first.description)
        assertEquals("News", first.category)
        assertEquals("PG", first.rating)
        assertEquals("No title", programs[1].title)
        assertEquals(0L, XmltvParser.parseTime("yesterday"))
    }
}
