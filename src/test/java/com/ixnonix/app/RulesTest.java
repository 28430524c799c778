package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.Permission;
import com.ixnonix.app.utils.LocalAuthHelper;
import com.ixnonix.app.utils.VersionUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: permissions by path, the version gate, the licence check. */
public class RulesTest extends AppTest {

	private static Permission permission(String path, Permission.Access access) {
		Permission p = new Permission();
		p.setPath(path);
		p.setAccess(access);
		return p;
	}

	@Test
	public void aFolderTakesThePermissionOfItsFolderOrAParentElseTheRoot() {
		Fileserver fs = new Fileserver();
		Permission root = permission("", Permission.Access.ReadOnly);
		Permission docs = permission("/docs", Permission.Access.ReadWrite);
		fs.setPermissions(new ArrayList<Permission>(Arrays.asList(root, docs)));
		assertEquals(docs, fs.getPermissionForPath("/docs/"));
		assertEquals(docs, fs.getPermissionForPath("/docs/a/b/"));
		assertEquals(root, fs.getPermissionForPath("/docsx/"));
		assertEquals(root, fs.getPermissionForPath("/"));
		fs.setPermissions(new ArrayList<Permission>(Arrays.asList(docs, root)));
		assertEquals(docs, fs.getPermissionForPath("/docs/a/b/"));
	}

	@Test
	public void aShortWebPageNameIsTypedWeb() {
		FileInfo page = new FileInfo();
		page.setName("index.htm");
		page.setType();
		assertEquals(FileInfo.Type.WEB, page.getType());
	}

	@Test
	public void versionsCompareByNumberPerPart() throws Exception {
		assertTrue(VersionUtil.versionCompare("5.6.10", "5.6.9") > 0);
		assertTrue(VersionUtil.versionCompare("5.6.6", "5.6.6.16") < 0);
		assertEquals(0, VersionUtil.versionCompare("5.6.6.16", "5.6.6.16"));
		assertTrue(VersionUtil.versionCompare(VersionUtil.getApplicationVersion(), "5.6.6.16") >= 0);
	}

	@Test
	public void withoutALicenceTheCacheSecretIsRefused() throws Exception {
		String email = account("secret1");
		LocalAuthHelper.downloadCertificate(email, signIn(email, "secret1"), RuntimeEnvironment.getApplication());
		try {
			LocalAuthHelper.getSecret(email, "secret1", RuntimeEnvironment.getApplication());
			fail("the licence check let the cache start");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("licen"));
		}
	}
}
