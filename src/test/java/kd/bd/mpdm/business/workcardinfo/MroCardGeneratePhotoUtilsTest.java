/*
 * Checks MroCardGeneratePhotoUtils.generateHistory, which copies a mpdm_mrocardroute card into a
 * mpdm_mrocardroute_h photo. The card helper builds a card with a multi-basedata work area, one
 * page, and a sequence and a process step that both refer to that page by primary key, plus sub
 * and act entries. The test photographs the same card twice. It then checks the date-based photo
 * version, the new primary keys of the copy, the links back to the original ids, and that page
 * references now point at the photo's own page.
 */
package kd.bd.mpdm.business.workcardinfo;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MroCardGeneratePhotoUtilsTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    private static DynamicObject card() {
        DynamicObject area = save("mpdm_area");
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("mpdm_mrocardroute");
        card.set("number", "CARD-1");
        // The work areas are a MulBasedataDynamicObjectCollection whose rows reference the area
        // record through fbasedataid.
        MulBasedataDynamicObjectCollection areas =
            new MulBasedataDynamicObjectCollection(new DynamicObjectType("mpdm_mrocardroute_mulworkarea"), card);
        areas.addNew().set("fbasedataid", area);
        card.set("mulworkarea", areas);
        DynamicObject page = card.getDynamicObjectCollection("pageentity").addNew();
        page.set("pagename", "SOP-1");
        // The card is saved once before the sequence and process step are added, because their
        // page references need the page's primary key, which is read only after that save.
        save(card);
        Object pageId = card.getDynamicObjectCollection("pageentity").get(0).getPkValue();
        DynamicObject seq = card.getDynamicObjectCollection("entryentity").addNew();
        seq.set("seqname", "拆卸");
        seq.set("pageversionid", pageId);
        DynamicObject process = card.getDynamicObjectCollection("processentry").addNew();
        process.set("processname", "检查");
        process.set("versionid", pageId);
        process.getDynamicObjectCollection("subentryentity").addNew().set("sourcename", "工具");
        process.getDynamicObjectCollection("actentryentity").addNew().set("actname", "拧紧");
        return save(card);
    }

    @Test
    public void photoCopiesTheCardWithItsEntriesAndNextVersion() {
        // The card is reloaded from MemoryStore so the photo is taken from the stored record.
        DynamicObject card = MemoryStore.load("mpdm_mrocardroute", card().getPkValue());
        MroCardGeneratePhotoUtils.generateHistory(card);
        MroCardGeneratePhotoUtils.generateHistory(card);

        List<DynamicObject> photos = MemoryStore.loadAll("mpdm_mrocardroute_h");
        // A photo version is today's date as yyyyMMdd followed by a five-digit count, so the first
        // two photos of the day end in 00001 and 00002.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(2, photos.size());
        assertEquals(today + "00001", photos.get(0).getString("photoversion"));
        assertEquals(today + "00002", photos.get(1).getString("photoversion"));

        DynamicObject photo = photos.get(1);
        // The photo gets its own primary key, and cardid holds the key of the card it was copied
        // from.
        assertNotEquals(card.getPkValue(), photo.getPkValue());
        assertEquals(card.getPkValue(), photo.get("cardid"));
        assertEquals("CARD-1", photo.getString("number"));
        assertEquals("C", photo.getString("status"));
        DynamicObjectCollection areas = photo.getDynamicObjectCollection("mulworkarea");
        assertEquals(1, areas.size());
        assertEquals(card.getDynamicObjectCollection("mulworkarea").get(0).getDynamicObject("fbasedataid").getPkValue(),
            areas.get(0).getDynamicObject("fbasedataid").getPkValue());

        DynamicObject cardPage = card.getDynamicObjectCollection("pageentity").get(0);
        DynamicObject page = photo.getDynamicObjectCollection("pageentity").get(0);
        assertEquals("SOP-1", page.getString("pagename"));
        // The photo's page keeps the card page's primary key in houroriginalid but has a new key
        // of its own.
        assertEquals(cardPage.getPkValue(), page.get("houroriginalid"));
        assertNotEquals(cardPage.getPkValue(), page.getPkValue());

        // the sequence and the process step point at the photo's own page
        DynamicObject seq = photo.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("拆卸", seq.getString("seqname"));
        assertEquals(page.getPkValue(), seq.get("pageversionid"));
        // seqoriginalid holds the primary key of the card's sequence entry that was copied.
        assertEquals(card.getDynamicObjectCollection("entryentity").get(0).getPkValue(), seq.get("seqoriginalid"));
        DynamicObject process = photo.getDynamicObjectCollection("processentry").get(0);
        assertEquals(page.getPkValue(), process.get("versionid"));
        DynamicObject cardProcess = card.getDynamicObjectCollection("processentry").get(0);
        DynamicObject sub = process.getDynamicObjectCollection("subentryentity").get(0);
        assertEquals("工具", sub.getString("sourcename"));
        // sourceoriginalid links the copied sub entry back to the card's sub entry.
        assertEquals(cardProcess.getDynamicObjectCollection("subentryentity").get(0).getPkValue(), sub.get("sourceoriginalid"));
        assertEquals("拧紧", process.getDynamicObjectCollection("actentryentity").get(0).getString("actname"));
    }
}
