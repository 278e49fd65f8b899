/*
 * Tests rules of the file browser in two ways. The first three tests parse, sort and filter the
 * fixed LISTING JSON without any screen. The last two sign in through browse() and read back the
 * URLs the list fragment asked for from its urlList, then wait for the resulting listing.
 */
package com.fenvetra.android.cloud;

import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.data.CloudFile;
import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.cloud.content.GridCloudFileItem;
import app.cloud.content.ListCloudFileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the file browser rests on: listing JSON to files, the sort orders, the search filter, the folder URLs. */
public class ListingRulesTest extends AppTestBase {
    /**
     * Five entries, each chosen for a case: a folder marked by type, with a status; a notebook
     * with a report name, a favorite flag and fractional seconds; a trash path with isExpired and
     * a null status; a +01:00 offset with a score; and a folder known only by mimeType, with a
     * category and no path or date.
     */
    private static final String LISTING = "{\"parentDirectories\":[{\"name\":\"u\"}],\"files\":["
            + "{\"name\":\"Pictures\",\"type\":\"dir\",\"path\":\"user-u/Pictures\",\"lastModified\":\"2025-05-01T10:00:00Z\",\"status\":\"published\",\"permissions\":{\"read\":true}},"
            + "{\"name\":\"beta.nb\",\"reportName\":\"Zed\",\"mimeType\":\"application/vnd.wolfram.notebook\",\"path\":\"user-u/beta.nb\",\"lastModified\":\"2026-01-02T10:00:00.250Z\",\"isFavorite\":true,\"fileSize\":12},"
            + "{\"name\":\"c.png\",\"mimeType\":\"image/png\",\"path\":\"user-u/trash/c.png\",\"lastModified\":\"2026-03-01T10:00:00Z\",\"isExpired\":true,\"status\":null},"
            + "{\"name\":\"d.txt\",\"mimeType\":\"text/plain\",\"path\":\"user-u/d.txt\",\"lastModified\":\"2025-12-24T08:00:00+01:00\",\"score\":0.5},"
            + "{\"name\":\"Forms\",\"mimeType\":\"inode/directory\",\"x-files-api-category\":3}]}";

    @Test
    public void listingJsonGivesFilesWithFlagsCategoriesAndFolders() throws Exception {
        List<CloudFile> files = JsonUtil.parseCloudFileList(LISTING, "");
        // Entries keep their JSON order.
        assertEquals("[Pictures, beta.nb, c.png, d.txt, Forms]", names(files));
        // The title comes from reportName when one is given.
        assertEquals("Zed", files.get(1).getTitle());
        assertTrue(files.get(1).isFavorite() && !files.get(1).isExpired() && !files.get(1).isInTrash());
        // Being in the trash follows from the /trash/ part of the path.
        assertTrue(files.get(2).isExpired() && files.get(2).isInTrash() && !files.get(2).isFavorite());
        assertEquals("published", files.get(0).getStatus());
        // A null status reads as an empty string, and a missing category reads as -1.
        assertEquals("", files.get(2).getStatus());
        assertEquals(3, files.get(4).getFilesApiCategory());
        assertEquals(-1, files.get(0).getFilesApiCategory());
        assertEquals("png", files.get(2).getExtension());
        // Both type "dir" and mimeType inode/directory count as a folder, which makes entries 0
        // and 4 folders.
        assertEquals("[true, false, false, false, true]", files.stream()
                .map(WolframCloudContentRecyclerViewFragment::isDirectory).collect(Collectors.toList()).toString());
    }

    @Test
    public void fourSortOrdersDateNameTitleType() throws Exception {
        WolframCloudContentRecyclerViewFragment list = new WolframCloudContentRecyclerViewFragment();
        // A modifiable copy of the first four entries, leaving out Forms, which has no date.
        List<CloudFile> files = new ArrayList<>(JsonUtil.parseCloudFileList(LISTING, "").subList(0, 4));
        // Order 0 is newest first: c.png (2026-03), beta.nb (2026-01), d.txt (2025-12-24 at 07:00
        // UTC), Pictures (2025-05).
        assertEquals("[c.png, beta.nb, d.txt, Pictures]", names(list.sortFiles(0, files)));
        // Order 1 sorts by name without case: Pictures comes after d.txt, though a plain compare
        // would put capital P first.
        assertEquals("[beta.nb, c.png, d.txt, Pictures]", names(list.sortFiles(1, files)));
        // Order 2 sorts by title, so beta.nb goes last under its title Zed; the others fall in
        // name order.
        assertEquals("[c.png, d.txt, Pictures, beta.nb]", names(list.sortFiles(2, files)));
        // Order 3 puts the folder ahead of the files.
        assertEquals("[Pictures, beta.nb, c.png, d.txt]", names(list.sortFiles(3, files)));
        List<CloudFile> all = JsonUtil.parseCloudFileList(LISTING, "");   // Forms has no date: it goes last
        // Forms is passed in first and still ends up last under the date order.
        assertEquals("[c.png, d.txt, Forms]", names(list.sortFiles(0, new ArrayList<>(List.of(all.get(3), all.get(4), all.get(2))))));
    }

    @Test
    public void searchMatchesTheLowerCasedNameOnly() throws Exception {
        List<CloudFile> files = JsonUtil.parseCloudFileList(LISTING, "");
        // "pic" matches Pictures only after lower-casing, and both kinds of item follow the same
        // rule.
        assertTrue(new GridCloudFileItem("g", files.get(0)).filter("pic"));
        assertTrue(new ListCloudFileItem("l", files.get(0)).filter("pic"));
        // beta.nb's title is Zed, yet "zed" does not match, because only the name is searched.
        assertFalse(new GridCloudFileItem("g", files.get(1)).filter("zed"));
        assertFalse(new ListCloudFileItem("l", files.get(1)).filter("zed"));
    }

    @Test
    public void homeListingHidesTheOwnersTrashFolder() throws Exception {
        WolframCloudContentRecyclerViewFragment list = browse().contentFragment;
        String id = server.userId(EMAIL);
        assertTrue(server.list(id, "path=user-" + id + "/*").stream().anyMatch(f -> "trash".equals(f.get("name"))));
        assertTrue(names(list.cloudFiles).contains("Documents"));
        // The app's listing drops trash while still showing Documents.
        assertFalse(names(list.cloudFiles).contains("trash"));
    }

    @Test
    public void folderUrlsForAPathAndACategoryListTheirFiles() throws Exception {
        WolframCloudContentActivity content = browse();
        WolframCloudContentRecyclerViewFragment list = content.contentFragment;
        String base = WolframCloudApplication.instance.getBaseUrl() + "app/files?fields=";
        // The folder actions are run only after the account has loaded.
        waitUntil(() -> WolframCloudApplication.instance.account != null);

        // A folder with a path is listed by that path, with the slash before * encoded, as
        // user-<id>/Documents%2F*.
        content.onCloudFileAction(list.cloudFiles.stream().filter(f -> f.getName().equals("Documents")).findFirst().get(), 0);
        String url = list.urlList.get(0);
        assertTrue(url, url.startsWith(base) && url.endsWith("&path=user-" + server.userId(EMAIL) + "/Documents%2F*"));
        waitUntil(() -> names(list.cloudFiles).contains("Notes.nb"));

        // A category folder with no path, such as category 3 here, is listed by &category=Form
        // instead.
        content.onCloudFileAction(JsonUtil.parseCloudFileList("{\"files\":[{\"name\":\"Instant Web Forms\",\"type\":\"dir\","
                + "\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"x-files-api-category\":3}]}", "").get(0), 0);
        url = list.urlList.get(0);
        assertTrue(url, url.startsWith(base) && url.endsWith("&category=Form"));
        // The form category lists only Survey.
        waitUntil(() -> names(list.cloudFiles).equals("[Survey]"));
    }

    /** Signs in and waits for the first (Home) listing. */
    private WolframCloudContentActivity browse() throws Exception {
        WolframCloudContentActivity content = (WolframCloudContentActivity) signIn(launch(), EMAIL, PASSWORD);
        // Waits for a non-empty list; null and empty both mean the listing is not in yet.
        waitUntil(() -> content.contentFragment != null && content.contentFragment.cloudFiles != null
                && !content.contentFragment.cloudFiles.isEmpty());
        return content;
    }

    private static String names(List<CloudFile> files) {
        // A null list gives "", so comparisons while polling simply fail instead of throwing.
        return files == null ? "" : files.stream().map(CloudFile::getName).collect(Collectors.toList()).toString();
    }
}
