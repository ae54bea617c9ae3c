/*
 * Tests how a maintenance project (pmpd_project) resolves to its linked bd_project system project.
 * The id can be looked up from a project key or from an object that carries only the id. A project
 * with no system project raises a business error whose message names the project number.
 */
package kd.bd.mpdm.business.mro.project;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import kd.bd.mpdm.business.helper.ProjectConvertHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectConvertServiceTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    private static DynamicObject project(String number, DynamicObject sysProject) {
        return save("pmpd_project", "number", number, "sysproject", sysProject);
    }

    @Test
    public void maintenanceProjectGivesItsSystemProject() {
        DynamicObject sys = save("bd_project", "number", "SYS-1");
        DynamicObject project = project("MP-1", sys);
        assertEquals(sys.getPkValue(), ProjectConvertHelper.getSysProjectId((Long) project.getPkValue()));
        // This object has only its id set and no sysproject, so the expected "SYS-1" can come only
        // from the stored project record.
        DynamicObject byId = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
        byId.set("id", project.getPkValue());
        assertEquals("SYS-1", ProjectConvertHelper.getSysProjectObject(byId).getString("number"));
    }

    @Test
    public void projectWithoutSystemProjectIsAnError() {
        DynamicObject project = project("MP-2", null);
        // The loop runs both entry points, the id lookup when i is 0 and the object lookup when i
        // is 1, through the same expectation of an error naming MP-2.
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) {
                    ProjectConvertHelper.getSysProjectId((Long) project.getPkValue());
                } else {
                    ProjectConvertHelper.getSysProjectObject(project);
                }
                fail();
            } catch (KDBizException expected) {
                assertTrue(expected.getMessage().contains("MP-2"));
            }
        }
    }
}
