/*
 * Robolectric tests of the Groups part of VkApiEx against a local VK API server loaded from
 * stubs/vk-api-data.json, plus a Parcel round trip of Group. setUp points the static
 * VkApiEx.ServerUrl at that server and signs in. tearDown sets the URL back to null and stops the
 * server, so no later test reaches a stopped server.
 */
package com.clockbyte.vkgroupwatcher.vk;

import com.clockbyte.vkgroupwatcher.AppTestSupport;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.clockbyte.vkgroupwatcher.model.Group;

import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vkapistub.VkApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class GroupsCategoryTest {
    private VkApiStubServer server;

    @Before
    public void setUp() throws Exception {
        server = VkApiStubServer.start(Paths.get("stubs/vk-api-data.json"), 0);
        // ServerUrl is a static field read by VkApiEx, which is why tearDown resets it.
        VkApiEx.ServerUrl = server.getBaseUrl();
        AppTestSupport.signIn();
    }

    @After
    public void tearDown() {
        VkApiEx.ServerUrl = null;
        server.stop();
    }

    @Test
    public void findGroupsPutsOwnGroupsOnTop() {
        VkResponse<List<Group>> response = new VkApiEx(RuntimeEnvironment.getApplication()).Groups.findGroups("МЕБЕЛ", 10, 0);

        assertTrue(response.IsSuccess);
        long[] ids = new long[response.Result.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = response.Result.get(i).getId();
        // the stand-in finds 102, 101, 103, 104; the user is a member of 101 and 104
        assertArrayEquals(new long[]{101, 104, 102, 103}, ids);
        // The second entry is 104, which is marked as a group the user belongs to.
        assertTrue(response.Result.get(1).getIsMember());
    }

    @Test
    public void userGroupsAreThoseOfTheAskedUser() {
        // signed in as 1001, a member of 104 and 101; 1002 is a member of 103
        VkResponse<List<Group>> response = new VkApiEx(RuntimeEnvironment.getApplication()).Groups.getUserGroups(1002L);

        assertTrue(response.IsSuccess);
        assertEquals(1, response.Result.size());
        assertEquals(103, response.Result.get(0).getId());
    }

    @Test
    public void groupWithoutLoadedFlagsCrossesParcel() {
        Parcel parcel = Parcel.obtain();
        // A fresh Group has no membership loaded. It must still write to the Parcel and read back,
        // with getIsMember false.
        new Group().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        assertFalse(Group.CREATOR.createFromParcel(parcel).getIsMember());
    }
}
