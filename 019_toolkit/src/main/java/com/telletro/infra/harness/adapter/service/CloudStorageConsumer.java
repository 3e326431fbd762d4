/*
 * Forest HTTP client to the platform's cloud storage service, whose address is the setting
 * telletro.platform.url. Uploads answer the new file's storage id (or, for uploadCallbackUrl, its
 * access URL) in R.data.
 */
package com.telletro.infra.harness.adapter.service;

import java.io.File;
import java.util.List;

import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Body;
import com.dtflys.forest.annotation.DataFile;
import com.dtflys.forest.annotation.Delete;
import com.dtflys.forest.annotation.Get;
import com.dtflys.forest.annotation.JSONBody;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Query;
import com.dtflys.forest.callback.OnProgress;
import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.harness.adapter.dto.FileAttachmentDto;

@BaseRequest(baseURL = "#{telletro.platform.url}/storage")
public interface CloudStorageConsumer {

    /** 上传文件，返回 storageId */
    @Post("/upload")
    R<String> upload(@DataFile("file") File file);

    /** 上传文件到指定存放路径，返回 storageId */
    @Post("/upload")
    R<String> upload(@DataFile("file") File file, @Body("path") String path);

    /** 上传到指定存储平台，返回可直接访问的地址 */
    @Post("/upload-callback-url")
    R<String> uploadCallbackUrl(@DataFile("file") File file, @Body("platform") String platform);

    /** 带时效的预览地址 */
    @Get("/preview-url")
    R<String> getPreviewUrl(@Query("storageId") String storageId, @Query("hours") int hours);

    /** 按文件 ID 查文件信息 */
    @Post("/list")
    List<FileAttachmentDto> list(@JSONBody List<Long> ids);

    /** 下载文件内容 */
    @Get("/download")
    byte[] download(@Query("storageId") String storageId, OnProgress onProgress);

    @Delete("/delete")
    R<String> delete(@Query("storageId") String storageId);
}
