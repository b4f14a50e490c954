/*
 * Holds what is needed to create an issue for a queued generation; toCreateIssueRequest copies the
 * type, description and email and adds the build id.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;

/**
 * What a queued generation is sent with, saved as bundleInfo.json in its folder.
 */
public class SendBundleInfo {
    public CreateIssueRequest.Type Type;
    public String Description;
    public String Email;
    public CompositeVideoInfo VideoInfo;
    public CrashInfo CrashInfo;
    public Object ScreenshotAttrs;

    /**
     * VideoInfo, CrashInfo and ScreenshotAttrs are not put into the request.
     */
    public CreateIssueRequest toCreateIssueRequest() {
        CreateIssueRequest request = new CreateIssueRequest();
        request.type = Type;
        request.description = Description;
        request.email = Email;
        request.build_uuid = JalvibexEnvironment.getInstance().getBuildUUID();
        return request;
    }
}
