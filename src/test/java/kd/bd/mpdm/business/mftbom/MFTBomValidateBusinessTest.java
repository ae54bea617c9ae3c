/*
 * Tests MFTBomValidateBusiness: whether auxiliary properties are enabled on a BOM and whether they
 * must be entered. Setup saves an org and a material that uses auxiliary properties with one entry
 * that affects planning, and builds an unsaved BOM type with purpose "A". The answer depends on
 * the BOM type's purpose, the material's auxiliary-property settings, and the must-input flag on
 * the material's manufacturing info for the org.
 */
package kd.bd.mpdm.business.mftbom;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MFTBomValidateBusinessTest {
    private DynamicObject org;
    private DynamicObject material;
    private DynamicObject bomType;

    @Before
    public void setUp() {
        MemoryStore.clear();
        org = save("bos_org");
        material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("isuseauxpty", true);
        material.getDynamicObjectCollection("auxptyentry").addNew().set("isaffectplan", true);
        save(material);
        bomType = BusinessDataServiceHelper.newDynamicObject("pdm_bomtype");
        bomType.set("purpose", "A");
    }

    /**
     * Saves manufacturing info for the material and org, with the given must-input flag.
     */
    private DynamicObject mftInfo(boolean must) {
        return save("bd_materialmftinfo", "masterid", material, "createorg", org, "isbompauxattmust", must);
    }

    @Test
    public void auxPropertiesMustBeInputWhenThePlanAffectingMaterialAsksForIt() {
        DynamicObject info = mftInfo(true);
        assertTrue(MFTBomValidateBusiness.isAuxpMustInput(info, bomType, org));
        // The bare material also gives true, together with the manufacturing info just saved for
        // it in this org.
        assertTrue(MFTBomValidateBusiness.isAuxpMustInput(material, bomType, org));
        assertTrue(MFTBomValidateBusiness.isAuxpEnable(info, bomType, org));
        // With purpose "B" auxiliary properties are neither required nor enabled, whatever the
        // flag.
        bomType.set("purpose", "B");
        assertFalse(MFTBomValidateBusiness.isAuxpMustInput(info, bomType, org));
        assertFalse(MFTBomValidateBusiness.isAuxpEnable(info, bomType, org));
    }

    @Test
    public void noMustInputWithoutTheFlagOrWithoutAPlanAffectingAuxProperty() {
        assertFalse(MFTBomValidateBusiness.isAuxpMustInput(mftInfo(false), bomType, org));
        // Even with the flag on, an auxiliary property that does not affect planning does not make
        // input required.
        material.getDynamicObjectCollection("auxptyentry").get(0).set("isaffectplan", false);
        save(material);
        assertFalse(MFTBomValidateBusiness.isAuxpMustInput(mftInfo(true), bomType, org));
        // Once the material stops using auxiliary properties, they are not enabled at all.
        material.set("isuseauxpty", false);
        save(material);
        assertFalse(MFTBomValidateBusiness.isAuxpEnable(material, bomType, org));
    }
}
