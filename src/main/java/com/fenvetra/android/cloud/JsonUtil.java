/*
 * Turns JSON text from the cloud service into model objects, streaming each string's UTF-8 bytes
 * through android.util.JsonReader. parseCloudFileList reads a file listing: readCloudFilesArray
 * walks the array, readCloudFile fills one CloudFile per object, and addMissingCloudFileAttributes
 * derives trash state, display name, extension and MIME type. parseAccount copies four user fields
 * into a CloudSession. parseMessageResponse walks one notebook message and hands selection,
 * element, direction, autocompletion and template-image values to helpers that share its reader.
 * Each helper must leave the reader just past what it consumed, or the caller's next nextName
 * fails.
 */
package com.fenvetra.android.cloud;

import android.util.JsonReader;
import android.util.JsonToken;

import com.fenvetra.android.cloud.data.CloudFile;
import com.fenvetra.android.cloud.data.NotebookMessageResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cloud.welrolor.CloudSession;

public class JsonUtil {
    /**
     * Expects an object whose first member is either parentDirectories or files, and examines only
     * that first member. For parentDirectories, two skipValue calls run before the array read. For
     * files, or any other first name, the array is read from the current value. When the object
     * has members, the finally block closes the reader even if parsing throws
     * IllegalStateException or IOException.
     */
    public static List<CloudFile> parseCloudFileList(String json, String url) throws IOException, IllegalStateException {
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(json.getBytes("UTF-8")), "UTF-8"));
        String name;
        // Stays null for an empty top-level object, so null means no members at all, while an
        // empty list means a null or empty array.
        List<CloudFile> files = null;
        reader.beginObject();
        if(reader.hasNext()) {
            name = reader.nextName();
            if(name.equals("parentDirectories")) {
                reader.skipValue();
                reader.skipValue();
            }
            else if(name.equals("files"))
            {
                //the files array follows directly.
            }

            try {
                files = readCloudFilesArray(reader, url);
            }
            finally {
                reader.close();
            }
        }

        return files;
    }

    /**
     * Returns an empty list, not null, when the value is JSON null or not an array. That token is
     * left unconsumed, which causes no trouble because the caller closes the reader next. Each
     * element goes to readCloudFile with the same url, so every file resolves its category from
     * the same request.
     */
    private static List<CloudFile> readCloudFilesArray(JsonReader reader, String url) throws IOException, IllegalStateException {
        List<CloudFile> files = new ArrayList<>();
        if (reader.peek() != JsonToken.NULL) {
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                while (reader.hasNext())
                    files.add(readCloudFile(reader, url));
                reader.endArray();
            }
        }
        return files;
    }

    /**
     * Reads one file object. The category string comes from the request url; the files API
     * category number comes from "x-files-api-category". Values
     * under unknown names are still consumed by token type, which keeps the reader aligned on the
     * next name.
     */
    private static CloudFile readCloudFile(JsonReader reader, String url) throws IOException
    {
        CloudFile cloudFile;
        String name;

        // The url is applied before any member is read; an x-files-api-category member, if
        // present, then sets the separate numeric category.
        cloudFile = new CloudFile("");
        cloudFile.resolveCategory(url);
        reader.beginObject();
        while(reader.hasNext()) {
            if(reader.peek() == JsonToken.NAME) {
                name = reader.nextName();
                // A JSON null is consumed and the member skipped, so setters never receive null
                // and the field keeps whatever the constructor or resolveCategory left.
                if(reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                if(name.equals("name")) {
                    // The title starts as the name; addMissingCloudFileAttributes replaces it with
                    // reportName when one is present.
                    cloudFile.setName(reader.nextString());
                    cloudFile.setTitle(cloudFile.getName());
                } else if(name.equals("reportName")) {
                    cloudFile.setReportName(reader.nextString());
                } else if(name.equals("type")) {
                    cloudFile.setType(reader.nextString());
                } else if(name.equals("id")) {
                    cloudFile.setId(reader.nextString());
                } else if(name.equals("uuid")) {
                    cloudFile.setUuid(reader.nextString());
                } else if(name.equals("currentId")) {
                    cloudFile.setCurrentId(reader.nextString());
                } else if(name.equals("taskData")) {
                    cloudFile.setTaskData(reader.nextString());
                } else if(name.equals("mimeType")) {
                    cloudFile.setMimeType(reader.nextString());
                } else if(name.equals("path")) {
                    cloudFile.setPath(reader.nextString());
                } else if(name.equals("typeDesc")) {
                    cloudFile.setTypeDesc(reader.nextString());
                } else if(name.equals("ext")) {
                    cloudFile.setExt(reader.nextString());
                } else if(name.equals("shared")) {
                    cloudFile.setShared(reader.nextString());
                } else if(name.equals("extraIdentifier")) {
                    cloudFile.setExtraIdentifier(reader.nextString());
                } else if(name.equals("filePermission")) {
                    cloudFile.setFilePermission(reader.nextString());
                } else if(name.equals("fileSize")) {
                    // android.util.JsonReader.nextString also returns a JSON number as its text,
                    // so fileSize is accepted whether sent as 2048 or "2048"; the same holds for
                    // the other string fields.
                    cloudFile.setFileSize(reader.nextString());
                } else if(name.equals("owner")) {
                    // owner may arrive as a non-string value, such as an object, which is skipped
                    // whole so the loop stays aligned on the next name.
                    if (reader.peek() == JsonToken.STRING)
                        cloudFile.setOwner(reader.nextString());
                    else
                        reader.skipValue();
                } else if(name.equals("ownerUUID")) {
                    cloudFile.setOwnerUuId(reader.nextString());
                } else if(name.equals("lastAccessed")) {
                    cloudFile.setLastAccessed(reader.nextString());
                } else if(name.equals("lastModified")) {
                    cloudFile.setLastModified(reader.nextString());
                } else if(name.equals("created")) {
                    cloudFile.setCreated(reader.nextString());
                } else if(name.equals("isOwner")) {
                    // Boolean members must hold JSON true or false; nextBoolean throws
                    // IllegalStateException on a quoted "true".
                    cloudFile.setIsOwner(reader.nextBoolean());
                } else if(name.equals("devUrl")) {
                    cloudFile.setDevUrl(reader.nextString());
                } else if(name.equals("prdUrl")) {
                    cloudFile.setPrdUrl(reader.nextString());
                } else if(name.equals("numSubDirectories")) {
                    // nextInt also parses a numeric string, but a fractional value such as 2.5
                    // throws NumberFormatException.
                    cloudFile.setNumSubDirectories(reader.nextInt());
                } else if(name.equals("dirty")) {
                    cloudFile.setIsDirty(reader.nextBoolean());
                } else if(name.equals("new")) {
                    cloudFile.setIsNew(reader.nextBoolean());
                } else if(name.equals("active")) {
                    cloudFile.setIsActive(reader.nextBoolean());
                } else if(name.equals("displayName")) {
                    cloudFile.setDisplayName(reader.nextString());
                } else if(name.equals("x-files-api-category")) {
                    cloudFile.setFilesApiCategory(reader.nextInt());
                } else if(name.equals("isFavorite")) {
                    cloudFile.setFavorite(reader.nextBoolean());
                } else if(name.equals("isExpired")) {
                    cloudFile.setIsExpired(reader.nextBoolean());
                } else if(name.equals("expirationTS")) {
                    cloudFile.setExpirationTs(reader.nextString());
                } else if(name.equals("status")) {
                    cloudFile.setStatus(reader.nextString());
                } else if(reader.peek() == JsonToken.NUMBER) {
                    // Numbers under names containing "Time" or "Date" are read as long, since
                    // epoch-style values can exceed int. For example, 1700000000000 does not fit
                    // in 2147483647. Other numbers may be large or fractional too.
                    if(name.contains("Time") || name.contains("Date")) {
                        reader.nextLong();
                    } else {
                        reader.nextDouble();
                    }
                } else if(reader.peek() == JsonToken.BOOLEAN) {
                    reader.nextBoolean();
                } else if(reader.peek() == JsonToken.NAME) {
                    reader.nextName();
                } else if(reader.peek() == JsonToken.STRING) {
                    reader.nextString();
                } else if(reader.peek() == JsonToken.BEGIN_ARRAY) {
                    // skipValue consumes a nested array or object with all its contents, however
                    // deep.
                    reader.skipValue();
                } else if(reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.skipValue();
                } else if(reader.peek() == JsonToken.NUMBER) {
                    reader.skipValue();
                }
            }
        }
        // Closing the object here positions the reader on the next array element or the array end
        // for the loop in readCloudFilesArray.
        reader.endObject();

        return addMissingCloudFileAttributes(cloudFile);
    }

    /**
     * A reportName marks the file as a notebook and takes precedence over taskData. In that case
     * the uuid is overwritten with currentId, which becomes null if currentId was absent. A path
     * under "<owner>/trash/" marks the file as in trash; display name and extension default to
     * the name and its last dot suffix.
     */
    private static CloudFile addMissingCloudFileAttributes(CloudFile cloudFile)
    {
        String fileName = cloudFile.getName();
        // matches() needs the whole path to fit: "user/trash/a.nb" is in trash, but "user/trash/"
        // (nothing after) and "user/docs/trash/a.nb" (trash not the second segment) are not.
        cloudFile.setIsInTrash(cloudFile.getPath() != null && cloudFile.getPath().matches("[^/]+/trash/.+"));
        if (cloudFile.getDisplayName() == null)
            cloudFile.setDisplayName(fileName);
        // The check lastIndexOf('.') > 0 keeps a leading dot from counting: ".config" gets no
        // extension, "report.v2.nb" gets "nb", and "draft." gets an empty extension.
        if (cloudFile.getExtension() == null && fileName != null && fileName.lastIndexOf('.') > 0)
            cloudFile.setExt(fileName.substring(fileName.lastIndexOf('.') + 1));
        if (cloudFile.getReportName() != null) {
            cloudFile.setTitle(cloudFile.getReportName());
            cloudFile.setUuid(cloudFile.getCurrentId());
            cloudFile.setMimeType("application/vnd.wolfram.notebook");
        }
        else if (cloudFile.getTaskData() != null)
            cloudFile.setMimeType("application/vnd.wolfram.expression.task");

        return cloudFile;
    }

    /**
     * Builds a CloudSession from a flat object. Unknown names (such as the "subscriptions" array)
     * are skipped, and they and nulls leave the fields of CloudSession("") unchanged.
     */
    public static CloudSession parseAccount(String json) throws IOException
    {
        CloudSession userInfo = new CloudSession("");

        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(json.getBytes("UTF-8")), "UTF-8"));
        try {
            // The top level must be an object; anything else makes beginObject throw
            // IllegalStateException, and the finally block still closes the reader.
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL)
                    reader.nextNull();
                else if (name.equals("lastName"))
                    userInfo.lastName = reader.nextString();
                else if (name.equals("userId"))
                    userInfo.userId = reader.nextString();
                else if (name.equals("userEmail"))
                    userInfo.email = reader.nextString();
                else if (name.equals("firstName"))
                    userInfo.firstName = reader.nextString();
                else
                    reader.skipValue();
            }
        }
        finally {
            reader.close();
        }

        return userInfo;
    }

    /**
     * Reads one notebook message into a NotebookMessageResponse. Returns null when the message
     * carries a non-null api member or one of four selection-listener rid values. The four
     * standalone if checks at the top run for every name before the else-chain, so a name they
     * handle still passes through the chain afterwards.
     */
    public static NotebookMessageResponse parseMessageResponse(String json) throws IOException, JSONException
    {
        NotebookMessageResponse messageResponse = new NotebookMessageResponse();

        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(json.getBytes("UTF-8")), "UTF-8"));
        // The whole text is also parsed up front so the json branch can fetch json, text and rid
        // by key wherever they sit; malformed text throws JSONException here before any streaming.
        JSONObject jsonObject = new JSONObject(json);

        reader.beginObject();
        while (reader.hasNext()){
            String name = reader.nextName();
            // The array is consumed here. The else-chain then peeks the next member's name, finds
            // no match and reaches readSelectionChangeEvent, which reads nothing for this name. A
            // null value is left for the nextNull branch below.
            if(name.equals("functionTemplates")) {
                readDataUriArrayForEachFunctionTemplateImage(messageResponse, reader);
            }
            // The eventAPI and cellId values are consumed by these checks, then pass through the
            // chain without further reads, as for functionTemplates.
            if(name.equals("eventAPI")) {
                reader.nextString();
            }
            if(name.equals("cellId")) {
                messageResponse.setInCell(reader.nextString());
            }
            // These constant ids remain only when separator is null. An object value misses every
            // chain branch and reaches readSelectionChangeEvent, whose separator case overwrites
            // them with the ids it reads.
            if(name.equals("separator")) {
                messageResponse.setSeparator("INITIAL_GET_SELECTION_SEPARATOR"
                        ,"INITIAL_GET_SELECTION_SEPARATOR");
            }
            if(reader.peek() == JsonToken.NULL)
            {
                reader.nextNull();
            }
            else if(name.equals("api")) {
                return null;
            }
            else if(name.equals("event")) {
                messageResponse.setEvent(reader.nextString());
                // An autocompletions event reads the rest of this same object, so its type, needle
                // and completions must follow event. After that read returns, hasNext is false and
                // the loop ends.
                if(messageResponse.getEvent().equals("autocompletions")) {
                    messageResponse.setAutocompletionsEvent(readAutocompletionsEventResponse(reader));
                }
            }
            else if(name.equals("rid")){
                String rid = reader.nextString();
                // These rid values make the whole message yield null; any other rid is stored and
                // parsing continues.
                boolean checkForRid = rid.equals("SELECTION_CHANGE_EVENT_LISTENER") ||
                        rid.equals("DISMISS_SELECTION") ||
                        rid.equals("EVALUATE_SELECTION") ||
                        rid.equals("NAVIGATE_EVALUATION");
                if(checkForRid)
                {
                    return null;
                }
                messageResponse.setRid(rid);
            }
            else if(name.equals("success")) {
                messageResponse.setSuccess(reader.nextBoolean());
            }
            else if(name.equals("error")) {
                messageResponse.setErrorMessage(reader.nextString());
            }
            else if(name.equals("exception")) {
                messageResponse.setExceptionMessage(reader.nextString());
            }
            else if(name.equals("left")) {
                // nextInt rejects fractional scroll offsets such as 12.5 with
                // NumberFormatException.
                messageResponse.setLeftScroll(reader.nextInt());
            }
            else if(name.equals("top")) {
                messageResponse.setTopScroll(reader.nextInt());
            }
            else if(name.equals("directions")) {
                readMoveSelectionDirectionsArray(messageResponse, reader);
            }
            else if(name.equals("isClosed")) {
                messageResponse.setIsClosed(reader.nextBoolean());
            }
            else if(name.equals("visibleElementIndex")) {
                messageResponse.setVisibleElementIndex(reader.nextInt());
            }
            else if(name.equals("text")) {
                // The text value is discarded here; the json branch reads text from the JSONObject
                // instead.
                reader.nextString();
            }
            else if(name.equals("json")) {
                // getJSONObject and getString throw JSONException if json, text or rid is missing.
                // The break ends streaming, so members after json are left unread.
                messageResponse.setCutCopyDataJsonObject(jsonObject.getJSONObject("json"));
                messageResponse.setCutCopyDataText(jsonObject.getString("text"));
                messageResponse.setRid(jsonObject.getString("rid"));
                break;
            }
            else if(name.equals("isEvaluatable")) {
                messageResponse.setIsCellEvaluatable(reader.nextBoolean());
            }
            else {//remaining names are read as part of a selection change event.
                // Names already consumed by the checks at the top, such as cellId, also land here,
                // match no case and consume nothing.
                messageResponse = readSelectionChangeEvent(messageResponse, reader, name);
            }
        }
        reader.close();

        return messageResponse;
    }

    /**
     * Only reached after the caller's null check, so the value is an array; each item is appended
     * as a direction string in array order.
     */
    private static NotebookMessageResponse readMoveSelectionDirectionsArray(NotebookMessageResponse messageResponse, JsonReader reader)
            throws IOException{
        if(reader.peek() != JsonToken.NULL) {
            reader.beginArray();
            while(reader.hasNext()){
                messageResponse.addMoveSelectionDirection(reader.nextString());
            }
            reader.endArray();
        }

        return messageResponse;
    }

    /**
     * Each case reads a fixed-shape object by position and discards the member names, so members
     * must appear in the expected order and count. Names outside the cases consume nothing.
     */
    private static NotebookMessageResponse readSelectionChangeEvent(NotebookMessageResponse messageResponse
            , JsonReader reader, String name) throws IOException {
        switch(name){
            case "elements":
                messageResponse = readSelectionChangeEventElementsArray(messageResponse, reader);
                break;
            // Expects an object with exactly one member whose value is the cell id string; a
            // second member makes endObject throw IllegalStateException.
            case "inCell":
                reader.beginObject();
                reader.nextName();
                messageResponse.setInCell(reader.nextString());
                reader.endObject();
                break;
            // Three numbers are read in order as left, top and bottom:
            // {"left":4,"top":10,"bottom":26} calls setCursorPosition(4.0, 10.0, 26.0). A
            // reordered object would swap the values.
            case "cursorPosition":
                reader.beginObject();
                reader.nextName();
                double left = reader.nextDouble();
                reader.nextName();
                double top = reader.nextDouble();
                reader.nextName();
                double bottom = reader.nextDouble();
                messageResponse.setCursorPosition(left, top, bottom);
                reader.endObject();
                break;
            // Expects two members, each null or a one-member object holding a cell id. The first
            // gives the before id and the second the after id, so {"a":{"id":"c1"},"b":null} calls
            // setSeparator("c1", null).
            case "separator":
                reader.beginObject();
                reader.nextName();
                String beforeCellId = null;
                String afterCellId = null;
                if(reader.peek() == JsonToken.NULL){
                    reader.nextNull();
                }
                else{
                    reader.beginObject();
                    reader.nextName();
                    beforeCellId = reader.nextString();
                    reader.endObject();
                }
                reader.nextName();
                if(reader.peek() == JsonToken.NULL){
                    reader.nextNull();
                }
                else{
                    reader.beginObject();
                    reader.nextName();
                    afterCellId = reader.nextString();
                    reader.endObject();
                }
                reader.endObject();
                messageResponse.setSeparator(beforeCellId, afterCellId);
                break;
        }

        return messageResponse;
    }

    /**
     * Only reached after the caller's null check. Each array item must be an object and becomes
     * one NotebookElement, appended in order.
     */
    private static NotebookMessageResponse readSelectionChangeEventElementsArray(NotebookMessageResponse messageResponse
            , JsonReader reader) throws IOException{
        if(reader.peek() != JsonToken.NULL) {
            reader.beginArray();
            while(reader.hasNext()){
                messageResponse.addNotebookElement(readElement(reader));
            }
            reader.endArray();
        }

        return messageResponse;
    }

    /**
     * Keeps only type and id from an element object; other members are skipped. Null values are
     * consumed and leave the field unset.
     */
    private static NotebookMessageResponse.NotebookElement readElement(JsonReader reader) throws IOException{
        NotebookMessageResponse.NotebookElement element = new NotebookMessageResponse.NotebookElement();
        reader.beginObject();
        while(reader.hasNext()){
            String name = reader.nextName();
            if(reader.peek() == JsonToken.NULL)
            {
                reader.nextNull();
                continue;
            }

            if(name.equals("type")) {
                element.type = reader.nextString();
            }
            else if(name.equals("id")) {
                element.id = reader.nextString();
            }
            else {
                reader.skipValue();
            }
        }
        // Closing the object leaves the reader at the next array item or the array end.
        reader.endObject();
        return element;
    }

    /**
     * There is no beginObject or endObject here. It reads the remaining members of the object the
     * caller is already inside until hasNext is false, so the caller's loop then ends. Unknown
     * members are skipped, and null values leave fields unset.
     */
    private static NotebookMessageResponse.AutocompletionsEvent readAutocompletionsEventResponse(JsonReader reader) throws IOException
    {
        NotebookMessageResponse.AutocompletionsEvent autocompletionsEvent = new NotebookMessageResponse.AutocompletionsEvent();
        while(reader.hasNext()){
            String name = reader.nextName();
            if(reader.peek() == JsonToken.NULL)
            {
                reader.nextNull();
                continue;
            }

            if(name.equals("type")) {
                autocompletionsEvent.type = reader.nextString();
            }
            else if(name.equals("needle")) {
                autocompletionsEvent.needle = reader.nextString();
            }
            else if(name.equals("completions")) {
                autocompletionsEvent = readAutocompletionsArray(autocompletionsEvent, reader);
            }
            else {
                reader.skipValue();
            }
        }
        return autocompletionsEvent;
    }

    /**
     * Reached only with a non-null value, since nulls are consumed first. Each completion string
     * is appended in array order, so repeated completions members add to the same list.
     */
    private static NotebookMessageResponse.AutocompletionsEvent readAutocompletionsArray(NotebookMessageResponse.AutocompletionsEvent autocompletionsEvent
            , JsonReader reader) throws IOException
    {
        if(reader.peek() != JsonToken.NULL) {
            reader.beginArray();
            while(reader.hasNext()){
                autocompletionsEvent.autocompletionsArray.add(reader.nextString());
            }
            reader.endArray();
        }
        return autocompletionsEvent;
    }

    /**
     * Unlike the other array helpers, this runs before the caller's null check, so a JSON null is
     * left for the caller's nextNull branch. Each data URI string is appended in array order.
     */
    private static NotebookMessageResponse readDataUriArrayForEachFunctionTemplateImage(NotebookMessageResponse messageResponse
            , JsonReader reader) throws IOException
    {
        if(reader.peek() != JsonToken.NULL) {
            reader.beginArray();
            while(reader.hasNext()){
                messageResponse.addFunctionTemplatesImagesDataUri(reader.nextString());
            }
            reader.endArray();
        }
        return messageResponse;
    }
}
