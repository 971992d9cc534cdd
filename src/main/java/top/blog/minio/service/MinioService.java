/*
 * Stores files in MinIO and serves them back over HTTP. There are two storage modes: upload keeps
 * a file under the object name the caller gives, and onlyUpload keeps it under its md5 and returns
 * an address of the form host/bucket/md5/fileName. resolveFileAddress turns such an address back
 * into a bucket and object key; statObject, deleteFile, getMinioStreamBean, download and preview
 * all rely on it. download and preview also depend on the request bound to the current thread,
 * because they write straight into its HttpServletResponse. Settings come from both the injected
 * minioProperties and the static BuilderMinioProperties.getInstance(), and etag recomputes MinIO's
 * ETag locally with the same split size that onlyUpload uses as its limit.
 */
package top.blog.minio.service;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.GetObjectTagsArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.ListObjectsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.ObjectStat;
import io.minio.ObjectWriteResponse;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.SetObjectTagsArgs;
import io.minio.StatObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.http.Method;
import io.minio.messages.Item;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.DigestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriUtils;

import top.blog.minio.bean.FileHexTypeBean;
import top.blog.minio.bean.MinioFileBean;
import top.blog.minio.bean.MinioSignatureBean;
import top.blog.minio.bean.MinioStreamBean;
import top.blog.minio.bean.MinioUploadBean;
import top.blog.minio.config.RestMinioType;
import top.blog.minio.impl.OnMinioArgListener;
import top.blog.minio.properties.BuilderMinioProperties;
import top.blog.minio.utils.FileFormatUtil;
import top.blog.minio.utils.FileStreamUtil;
import top.blog.minio.utils.MinioUtil;

/**
 * @类名 MinioService
 * @描述 Minio操作类
 */
public class MinioService {

    private static final Logger log = LoggerFactory.getLogger(MinioService.class);

    /**
     * SDK提供的Minio连接客户端，用于连接MinioServer服务端
     */
    @Autowired
    private MinioClient minioClient;

    /**
     * 连接Minio的配置文件
     */
    @Autowired
    private BuilderMinioProperties minioProperties;

    /**
     * 默认存储桶名称
     */
    public static final String DEFAULT_BUCKET_NAME = "public";

    /**
     * 地址中的md5段：32位md5，或分块上传的md5-块数
     */
    private static final String MD5_SEGMENT = ".{32}|[^-]{32}-[^-]+";

    /**
     * 文件上传
     *
     * @param bucketName  上传目标桶
     * @param objectName  文件的对象名：可以是路径或文件名
     * @param multipartFile 要保存的文件
     * @return 对象的Etag（该文件所在桶的标识）
     */
    public MinioUploadBean upload(String bucketName, String objectName, MultipartFile multipartFile)
            throws Exception {
        // The multipart stream is opened here and closed by try-with-resources once the delegated
        // upload returns or throws.
        try (InputStream inputStream = multipartFile.getInputStream()) {
            return upload(bucketName, objectName, multipartFile.getContentType(), inputStream, multipartFile.getSize());
        }
    }

    /**
     * 文件上传
     *
     * @param bucketName  上传目标桶
     * @param objectName  文件的对象名：可以是路径或文件名
     * @param contentType 文件类型
     * @param inputStream 输入流
     * @param size        文件大小
     * @return 对象的Etag（该文件所在桶的标识）
     */
    public MinioUploadBean upload(String bucketName, String objectName, String contentType, InputStream inputStream,
                                  long size) throws Exception {
        MinioUploadBean minioUploadBean = new MinioUploadBean();
        // A part size of -1 together with a known object size lets the SDK choose the part size.
        // The object is stored exactly under objectName, so an upload with the same name replaces
        // the earlier object.
        PutObjectArgs objectArgs = PutObjectArgs.builder()
                .object(objectName)
                .bucket(bucketName)
                .contentType(contentType)
                .stream(inputStream, size, -1)
                .build();
        ObjectWriteResponse objectWriteResponse = minioClient.putObject(objectArgs);
        // The returned address is built locally from configuration, not taken from the server
        // response, so it only works if the bucket's access policy allows reading it.
        String url = getObjectUrl(bucketName, objectName);
        minioUploadBean.setUrl(url);
        minioUploadBean.setEtag(objectWriteResponse.etag());
        minioUploadBean.setFileName(objectName);
        return minioUploadBean;
    }

    /**
     * 文件上传(并按照md5隔离文件)，上传完成后返回桶的Etag，文件地址(该地址依赖于桶的权限)
     * 列如：http://127.0.0.1/public/100%-123.jpg/siafkjdhbasndh/100%-123.jpg
     *
     * @param bucketName    存储桶名称
     * @param objectName    对象名称(包含文件自己对文件名)
     * @param multipartFile 要上传的文件
     * @param md5           文件的md5：防止伪造上传
     * @return 对象的Etag（该文件所在桶的标识）
     */
    public MinioUploadBean onlyUpload(String bucketName, String objectName, MultipartFile multipartFile, String md5) throws Exception {
        // A null listener means no extra builder settings are applied.
        return onlyUpload(bucketName, objectName, multipartFile, md5, null);
    }

    /**
     * 文件上传(并按照md5隔离文件)，上传完成后返回桶的Etag，文件地址(该地址依赖于桶的权限)
     * 列如：http://127.0.0.1/public/100%-123.jpg/siafkjdhbasndh/100%-123.jpg
     *
     * @param bucketName        存储桶名称
     * @param objectName        对象名称(包含文件自己对文件名)
     * @param multipartFile     要上传的文件
     * @param md5               文件的md5：防止伪造上传
     * @param onMinioArgListener 用户设置接口，可以设置上传其他参数
     * @return 对象的Etag（该文件所在桶的标识）
     */
    public MinioUploadBean onlyUpload(String bucketName, String objectName, MultipartFile multipartFile, String md5,
                                      OnMinioArgListener<PutObjectArgs.Builder> onMinioArgListener) throws Exception {
        // The multipart stream is handed over without being closed here, because the
        // seven-argument onlyUpload closes it after putObject.
        return onlyUpload(bucketName, objectName, multipartFile.getInputStream(),multipartFile.getContentType(),
                multipartFile.getSize(), md5, onMinioArgListener);
    }

    /**
     * 文件上传(并按照md5隔离文件)，上传完成后返回桶的Etag，文件地址(该地址依赖于桶的权限)
     * 列如：http://127.0.0.1/public/100%-123.jpg/siafkjdhbasndh/100%-123.jpg
     *
     * @param bucketName    存储桶名称
     * @param objectName    对象名称(包含文件自己对文件名)
     * @param multipartFile 要上传的文件
     * @return 对象的Etag（该文件所在桶的标识）
     */
    public MinioUploadBean onlyUpload(String bucketName, String objectName, MultipartFile multipartFile) throws Exception {
        // This is a typed local so the call below resolves to the listener overload, which
        // computes the md5, rather than the overload that takes a String md5.
        OnMinioArgListener<PutObjectArgs.Builder> onMinioArgListener = null;
        return onlyUpload(bucketName, objectName, multipartFile, onMinioArgListener);
    }

    /**
     * 文件上传(并按照md5隔离文件)，上传完成后返回桶的Etag，文件地址(该地址依赖于桶的权限)
     * 列如：http://127.0.0.1/public/100%-123.jpg/siafkjdhbasndh/100%-123.jpg
     *
     * @param bucketName        存储桶名称
     * @param objectName        对象名称(包含文件自己对文件名)
     * @param multipartFile     要上传的文件
     * @param onMinioArgListener 用户设置接口，可以设置上传其他参数
     * @return 对象的Etag（该文件所在桶的标识）
     */
    public MinioUploadBean onlyUpload(String bucketName, String objectName,
                                      MultipartFile multipartFile,
                                      OnMinioArgListener<PutObjectArgs.Builder> onMinioArgListener) throws Exception {
        long size = multipartFile.getSize();
        // This overload hashes the whole file as one md5. A file larger than the ETag split size
        // is therefore reported as FILE_SIZE_EXCEPTION, since its stored ETag would be a multipart
        // value and not a plain md5.
        if (size > BuilderMinioProperties.getInstance().getConfig().getETagSplitSize()) {
            // 文件大小超值
            RestMinioType.FILE_SIZE_EXCEPTION.write("文件大小超值(需要自带Md5)：" + size);
        }
        // The whole file is buffered in memory so that the same bytes can be hashed first and then
        // streamed to MinIO.
        byte[] bytes = new byte[(int) size];
        int read;
        try (InputStream inputStream = multipartFile.getInputStream()) {
            // readNBytes keeps reading until the array is full or the stream ends, so one call
            // fills the buffer for a file of any length up to the array size.
            read = inputStream.readNBytes(bytes, 0, bytes.length);
        }
        // An empty file also gives 0 here, so a zero-byte upload is reported as a read failure,
        // just like an unreadable stream.
        if (read == 0) {
            // 文件读取失败
            RestMinioType.FILE_READ_EXCEPTION.write("文件读取失败");
        }
        //转换成字符串：就可以做md5
        String md5 = DigestUtils.md5DigestAsHex(bytes);
        //转换成流：准备上传
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

        // The md5 is the hex digest of the file's content, so two uploads with identical bytes get
        // the same object key and the second overwrites the first.
        return onlyUpload(bucketName, objectName, byteArrayInputStream, multipartFile.getContentType(),
                multipartFile.getSize(), md5, onMinioArgListener);
    }

    /**
     * 文件上传(并按照md5隔离文件)，上传完成后返回桶的Etag，文件地址(该地址依赖于桶的权限)
     * 列如：http://127.0.0.1/public/100%-123.jpg/siafkjdhbasndh/100%-123.jpg
     *
     * @param bucketName    存储桶名称
     * @param fileName      对象名称(包含文件自己对文件名)
     * @param inputStream   要上传的文件流
     * @param contentType   文件类型
     * @param size          文件大小
     * @param md5           文件的md5：防止伪造上传
     * @param onMinioArgListener 用户设置接口，可以设置上传其他参数
     * @return 对象的Etag（该文件所在桶的标识）
     */
    public MinioUploadBean onlyUpload(String bucketName, String fileName, InputStream inputStream, String contentType,
                                      long size, String md5, OnMinioArgListener<PutObjectArgs.Builder> onMinioArgListener)
            throws Exception {
        // The md5 must pass the format check before anything is uploaded, because it becomes the
        // object key.
        fileMd5Sign(md5);

        MinioUploadBean minioUploadBean = new MinioUploadBean();
        // The object key is the md5 itself, not fileName. fileName only appears in the returned
        // address, as the last path segment.
        PutObjectArgs.Builder builder = PutObjectArgs.builder()
                .object(md5)
                .bucket(bucketName)
                .contentType(contentType)
                .stream(inputStream, size, -1);
        // 用户自己设置上传其他参数
        if(onMinioArgListener != null) onMinioArgListener.onCall(builder);

        // The listener runs after the base fields are set, so anything it sets on the builder is
        // applied last, just before build().
        PutObjectArgs objectArgs = builder.build();
        ObjectWriteResponse objectWriteResponse;
        // try-with-resources on the existing variable closes the caller's stream once putObject
        // finishes, so callers must not reuse the stream afterwards.
        try (inputStream) {
            objectWriteResponse = minioClient.putObject(objectArgs);
        }
        // This gives host/bucket/md5/fileName, which resolveFileAddress later splits back so that
        // the md5 segment becomes the object key.
        String objectOnlyUrl = getObjectOnlyUrl(bucketName, fileName, md5);
        minioUploadBean.setUrl(objectOnlyUrl);
        minioUploadBean.setEtag(objectWriteResponse.etag());
        minioUploadBean.setFileName(fileName);
        return minioUploadBean;
    }

    /**
     * 文件MD5校验
     * @param md5 文件MD5
     * @throws Exception
     */
    public void fileMd5Sign(String md5) throws Exception{
        // Any 32-character string passes, hex or not. A value with a dash passes when it splits
        // into exactly two pieces and the first piece has 32 characters, for example 32 characters
        // followed by "-3".
        if(md5 != null) {
            if (md5.length() == 32) return;
            else if (md5.contains("-")) {
                // String.split drops trailing empty strings, so 32 characters followed by a single
                // "-" gives one element and fails. "a-b-c" gives three elements and also fails.
                String[] split = md5.split("-");
                if(split[0].length() == 32 && split.length == 2) return;
            }
        }
        // This is reached for a null md5 and for every string that did not return above.
        RestMinioType.FILE_MD5_EXCEPTION.write("文件MD5校验失败");
    }

    /**
     * 获取对象的唯一访问地址
     *
     * @param bucketName 存储桶名称
     * @param fileName   文件名称
     * @param md5        文件MD5
     * @return 对象的唯一访问地址
     */
    public String getObjectOnlyUrl(String bucketName, String fileName, String md5) throws Exception {
        // Example: bucket "public", md5 M and fileName "a b.jpg" give "/public/M/a b.jpg". With
        // encoding enabled the space becomes %20, while the slashes stay as path separators.
        String url = "/"+bucketName + "/" + md5 + "/" + fileName;
        if (minioProperties.getConfig().isAddressUrlEncoder()) {
            url = UriUtils.encodePath(url, "UTF-8");
        }
        // The configured host prefix is prepended after encoding, so the host itself is never
        // percent-encoded.
        return minioProperties.getConfig().getAddUrlHost() + url;
    }

    /**
     * 获取对象访问地址(该地址依赖于桶的权限)
     *
     * @param bucketName 存储桶名称
     * @param objectName 对象路径或对象名称
     * @return 对象访问地址
     */
    public String getObjectUrl(String bucketName, String objectName) throws Exception {
        // Same construction as getObjectOnlyUrl but without the md5 segment, so objectName may
        // contain slashes that become path levels.
        String url = "/"+bucketName + "/" + objectName;
        if (minioProperties.getConfig().isAddressUrlEncoder()) {
            url = UriUtils.encodePath(url, "UTF-8");
        }
        return minioProperties.getConfig().getAddUrlHost() + url;
    }

    /**
     * 设置对象TAG
     *
     * @param bucketName 存储桶名称
     * @param objectName 对象或对象名称
     * @param tags       TAGS
     * @throws Exception
     */
    public void setObjectTags(String bucketName, String objectName, Map<String, String> tags) throws Exception {
        // Tags set here replace the object's tag set as one unit.
        SetObjectTagsArgs build = SetObjectTagsArgs.builder()
                .bucket(bucketName)
                .tags(tags)
                .object(objectName)
                .build();
        minioClient.setObjectTags(build);
    }

    /**
     * 获取对象TAG
     *
     * @param bucketName 存储桶名称
     * @param objectName 对象或对象名称
     * @return
     * @throws Exception
     */
    public Map<String, String> getObjectTags(String bucketName, String objectName) throws Exception {
        GetObjectTagsArgs build = GetObjectTagsArgs.builder().bucket(bucketName).object(objectName).build();
        // get() unwraps the SDK's Tags object into a plain map.
        return minioClient.getObjectTags(build).get();
    }

    /**
     * 文件名后缀添加：列如：文件名_后缀.png
     *
     * @param fileName 文件名
     * @param suffix   需要添加的后缀
     * @return
     */
    public static String fileNameSuffix(String fileName, String suffix) {
        // The regex splits on literal dots. The suffix goes before the last dot: "a.b.png" with
        // "x" gives "a" + ".b" + "_x.png" = "a.b_x.png".
        String[] split = fileName.split("\\.");
        String newFileName = "";
        // With no dot, as in "readme", there is one element and no suffix is added. ".bashrc"
        // splits to "" and "bashrc", giving "_x.bashrc". A trailing dot in "a." is dropped by
        // split, giving "a".
        for (int i = 0; i < split.length; i++) {
            if (i == 0) {
                newFileName += split[i];
            } else if (i == split.length - 1) {
                newFileName += "_" + suffix + "." + split[i];
            } else {
                newFileName += "." + split[i];
            }
        }
        return newFileName;
    }

    /**
     * 获取一个对象的状态
     *
     * @param fileUrl 文件地址
     * @return Minio的对象状态对象
     */
    public ObjectStat statObject(String fileUrl) throws Exception {
        // The address is first reduced to bucket and object key, so a host/bucket/md5/name address
        // is checked against the md5 key.
        MinioFileBean minioFileBean = resolveFileAddress(fileUrl);
        return statObject(minioFileBean.getBucketName(), minioFileBean.getObjectName());
    }

    /**
     * 获取一个桶里面对象的一下状态
     *
     * @param bucketName 存储桶
     * @param objectName 存储对象路径
     * @return Minio的对象状态对象
     */
    public ObjectStat statObject(String bucketName, String objectName) throws Exception {
        // Every ErrorResponseException, not only a missing key, is logged and turned into null.
        // Callers such as getMinioStreamBean treat null as "does not exist".
        try {
            StatObjectArgs build = StatObjectArgs.builder().bucket(bucketName).object(objectName).build();
            return minioClient.statObject(build);
        } catch (ErrorResponseException e) {
            log.info("minio获取对象(对象不存在)：" + e.getMessage());
            return null;
        }
    }

    /**
     * 存储桶里面是否包含这个MD5
     *
     * @param bucketName 存储桶名称
     * @param md5        文件md5
     * @return 对象
     * @throws Exception
     */
    public Item bucketObjectContain(String bucketName, String md5) throws Exception {
        // This lists the bucket recursively and scans every object in turn, so its cost grows with
        // the bucket's size.
        Iterable<Result<Item>> bucketObjects = getBucketObjects(bucketName);
        return bucketObjectContain(bucketObjects, md5);
    }

    /**
     * 存储桶里面是否包含这个MD5
     *
     * @param bucketObjects 存储桶的所有文件信息
     * @param md5           文件MD5
     * @return 对象
     * @throws Exception
     */
    public Item bucketObjectContain(Iterable<Result<Item>> bucketObjects, String md5) throws Exception {
        // iterator()遍历会获取到存储桶中的所有对象，耗时较长
        for (Result<Item> bucketObject : bucketObjects) {
            // get() throws if listing that entry failed, which ends the scan with that exception.
            Item item = bucketObject.get();
            // Etag带双引号
            String objMd5 = item.etag().replace("\"", "");
            // After the quotes are stripped, a multipart ETag has the form hash-N, the same dash
            // form that fileMd5Sign accepts, so either kind of md5 can match.
            if (objMd5.equals(md5)) {
                return item;
            }
        }
        // Null means no object in the bucket has this ETag.
        return null;
    }

    /**
     * 获取存储桶的所有对象
     *
     * @param bucketName 存储桶名称
     * @return 存储桶中所有对象
     */
    public Iterable<Result<Item>> getBucketObjects(String bucketName) throws Exception {
        // recursive(true) lists objects under every prefix instead of only the top level.
        ListObjectsArgs build = ListObjectsArgs.builder().bucket(bucketName).recursive(true).build();
        // iterator()会获取到存储桶中的所有对象，耗时较长
        return minioClient.listObjects(build);
    }

    /**
     * 存储桶不存在，直接调用创建存储桶API
     *
     * @param bucketName 存储桶名称
     * @return 创建状态
     */
    public boolean makeBucket(String bucketName) throws Exception {
        // 检查存储桶是否已经存在
        if (!minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build())) {
            // 创建存储桶
            minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
            // True only when this call created the bucket. An existing bucket gives false and is
            // left unchanged.
            return true;
        }
        return false;
    }

    /**
     * 移除一个对象
     *
     * @param fileUrl 文件地址
     * @return 是否删除
     */
    public boolean deleteFile(String fileUrl) throws Exception {
        // Note the argument order of the overload below: object name first, then bucket.
        MinioFileBean minioFileBean = resolveFileAddress(fileUrl);
        return deleteFile(minioFileBean.getObjectName(), minioFileBean.getBucketName());
    }

    /**
     * 移除一个对象
     *
     * @param objectName 文件完整名称
     * @param bucketName 存储桶名称
     * @return 是否删除
     */
    public boolean deleteFile(String objectName, String bucketName) throws Exception {
        RemoveObjectArgs build = RemoveObjectArgs.builder().object(objectName).bucket(bucketName).build();
        // Returns true whenever removeObject does not throw, so the result does not show whether
        // the object actually existed.
        minioClient.removeObject(build);
        return true;
    }

    /**
     * 解析文件地址
     * @param fileUrl 文件地址
     * @return  文件桶名称和文件对象名
     */
    public MinioFileBean resolveFileAddress(String fileUrl) throws Exception {
        // One leading slash is removed so that the first segment is the bucket. The address is
        // expected to start with the bucket, without a host prefix.
        if (fileUrl.startsWith("/")) fileUrl = fileUrl.substring(1);

        String[] args = fileUrl.split("/");
        // A single segment such as "file.jpg" cannot give both a bucket and an object, so it is
        // reported as FILE_ANALYSIS_EXCEPTION.
        if (args.length < 2) {
            // 文件分割异常
            RestMinioType.FILE_ANALYSIS_EXCEPTION.write("文件分割异常");
        }

        String bucketName = args[0];
        String fileName = args[args.length - 1];
        String md5 = null;
        String objectName = fileName;
        // With exactly two segments, "public/a.jpg" gives bucket "public" and object "a.jpg" and
        // never looks for an md5.
        if(args.length >= 3){
            String[] newArgs = null;
            // 判断最后一个是否md5
            if(args[args.length - 1].matches(MD5_SEGMENT)){
                // Case where the address ends in the md5, as in "public/dir/M": md5 is M, fileName
                // is also M, and the object key becomes "dir/M".
                md5 = args[args.length - 1];
                newArgs = Arrays.copyOfRange(args, 1, args.length);
            }else if (args[args.length - 2].matches(MD5_SEGMENT)){
                // Case "public/M/a.jpg" from getObjectOnlyUrl: the range 1 to length-1 keeps only
                // M, so the object key is the md5 key used at upload time and "a.jpg" stays as
                // fileName.
                md5 = args[args.length - 2];
                newArgs = Arrays.copyOfRange(args, 1, args.length - 1);
            }else{
                // When no segment looks like an md5, everything after the bucket is joined back
                // into the object path, for example "public/x/y.png" gives "x/y.png".
                newArgs = Arrays.copyOfRange(args, 1, args.length);
            }
            objectName = String.join("/", newArgs);
        }

        // A leading "//" or a trailing "/" leaves an empty bucket or file name, and that is
        // reported as FILE_ADDRESS_EXCEPTION.
        if (bucketName.isEmpty() || fileName.isEmpty()) {
            // 地址解析异常
            RestMinioType.FILE_ADDRESS_EXCEPTION.write("地址解析异常");
        }
        return new MinioFileBean(bucketName, fileName, md5, objectName);
    }

    /**
     * 获取对象流
     *
     * @param fileUrl 文件地址
     * @return 对象流
     */
    public MinioStreamBean getMinioStreamBean(String fileUrl) throws Exception {
        // When download calibration is enabled, the object is checked with statObject first, so a
        // missing file is reported as FILE_NOT_EXCEPTION instead of failing inside getObject.
        MinioFileBean minioFileBean = resolveFileAddress(fileUrl);

        // 判断用户是否需要校准
        if (BuilderMinioProperties.getInstance().getConfig().isDownloadTheCalibrationFile()
                && statObject(minioFileBean.getBucketName(), minioFileBean.getObjectName()) == null) {
            // 文件不存在
            RestMinioType.FILE_NOT_EXCEPTION.write("文件不存在");
        }
        GetObjectArgs objectArgs = GetObjectArgs.builder()
                .bucket(minioFileBean.getBucketName())
                .object(minioFileBean.getObjectName())
                .build();
        // The stream returned by getObject is owned by the returned bean, and download or preview
        // must close it.
        return new MinioStreamBean(minioFileBean.getBucketName(), minioFileBean.getFileName(),
                minioClient.getObject(objectArgs));
    }

    /**
     * 传入文件地址进行下载
     *
     * @param fileUrl 文件地址
     */
    public void download(String fileUrl) throws Exception {
        // Both streams start as null so the finally block can tell which ones were actually
        // opened.
        InputStream ossInputStream = null;
        ServletOutputStream outputStream = null;
        try {
            MinioStreamBean bean = getMinioStreamBean(fileUrl);
            // 获取到文件流
            ossInputStream = bean.getFileInputStream();

            // The response comes from the request bound to the current thread, so this works only
            // inside a servlet request.
            HttpServletResponse response =
                    ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
            byte[] buf = new byte[2048];
            int length = 0;
            outputStream = response.getOutputStream();
            // 重置
            response.reset();
            // 设置response的Header
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(bean.getFileName(), "UTF-8"));
            // "application/octet-stream"表示下载
            response.setContentType("application/octet-stream");
            // 设置允许跨域
            if (BuilderMinioProperties.getInstance().isAllowCross()){
                response.setHeader("Access-Control-Allow-Origin", "*");
                // The cache header is set only together with the cross-origin header, when
                // cross-origin access is allowed.
                response.setHeader("cache-control", "max-age=" +
                        BuilderMinioProperties.getInstance().getConfig().getCachePictureTime() + ",must-revalidate");
            }
            response.setCharacterEncoding("UTF-8");
            // read returns -1 at end of stream, which stops the loop. Data is copied in 2048-byte
            // chunks.
            while ((length = ossInputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, length);
            }
            outputStream.flush();
        } finally {
            // The output stream is closed before the input stream. A failure while closing is only
            // logged, so it does not hide an exception raised in the try block.
            try {
                if (outputStream != null) outputStream.close();
                if (ossInputStream != null) ossInputStream.close();
            } catch (Exception e) {
                log.error("IO关闭异常");
            }
        }

    }

    /**
     * 传入文件地址进行预览
     *
     * @param fileUrl 文件地址
     */
    public void preview(String fileUrl) throws Exception {
        FileStreamUtil fileStreamUtil = null;
        try {
            MinioStreamBean bean = getMinioStreamBean(fileUrl);
            // 获取到文件流
            InputStream inputStream = bean.getFileInputStream();
            HttpServletResponse response =
                    ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
            // The name is URL-encoded before the type lookup, so a suffix lookup sees the encoded
            // form.
            String fileName = URLEncoder.encode(bean.getFileName(), "UTF-8");
            ServletOutputStream outputStream = response.getOutputStream();
            fileStreamUtil = new FileStreamUtil(inputStream, outputStream);

            String contentType = null;
            // Type choice, in order: a forced type if one is configured; otherwise a suffix lookup
            // when enabled, kept unless it gives application/octet-stream; otherwise sniffing the
            // file's leading bytes when hex checking is on, and a suffix lookup when it is off.
            if (!BuilderMinioProperties.getInstance().isPreviewUseCompulsoryType()){
                //true表示进行文件类型识别
                boolean hexCheck = true;
                // 判断用户是否开启了纯后缀名类型
                if (BuilderMinioProperties.getInstance().isPreviewUseDefaultSuffix()){
                    // For example, if "x.png" maps to a known type, hexCheck becomes false and the
                    // byte sniffing below is skipped.
                    contentType = FileFormatUtil.fileNameFormatType(fileName);
                    // application/octet-stream：未知的二进制文件格式
                    if (!contentType.equals("application/octet-stream")) hexCheck = false;
                }

                if (hexCheck) {
                    if (BuilderMinioProperties.getInstance().isPreviewUseHexType()){
                        // Byte sniffing reads from the MinIO stream through FileStreamUtil, which
                        // is then relied on to still write the complete content at the end.
                        FileHexTypeBean fileContentType = fileStreamUtil.getFileContentType();
                        contentType = fileContentType.getContentType();
                    }else {
                        contentType = FileFormatUtil.fileNameFormatType(fileName);
                    }
                }
            }else{
                contentType = BuilderMinioProperties.getInstance().getPreviewCompulsoryType();
            }

            // 设置允许跨域或缓存
            if (BuilderMinioProperties.getInstance().isAllowCross()) {
                response.setHeader("Access-Control-Allow-Origin", "*");
                response.setHeader("cache-control", "max-age=" +
                        BuilderMinioProperties.getInstance().getConfig().getCachePictureTime());
            }

            // An unknown binary type or an empty forced type also adds an attachment disposition,
            // so the browser downloads the file instead of displaying it.
            response.setContentType(contentType);
            // contentType为"application/octet-stream"表示用户下载
            if ("application/octet-stream".equals(contentType) || "".equals(contentType))
                response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(bean.getFileName(), "UTF-8"));
            // This copies the object into the response body. Closing in finally releases both
            // streams through FileStreamUtil.
            fileStreamUtil.write();
        } finally {
            try {
                if (fileStreamUtil != null) fileStreamUtil.close();
            } catch (Exception e) {
                log.error("IO关闭异常");
            }
        }

    }

    /**
     * 获取文件在Minio上的Etag
     * @param multipartFile 文件
     * @return 文件在Minio上的Etag
     * @throws Exception 读取异常
     */
    public String etag(MultipartFile multipartFile) throws Exception{
        // Uses the multipart's reported size as the exact number of bytes to hash. The stream is
        // closed afterwards.
        try (InputStream inputStream = multipartFile.getInputStream()) {
            return etag(inputStream, multipartFile.getSize());
        }
    }

    /**
     * 获取文件在Minio上的Etag
     * @param fileInputStream 文件
     * @return 文件在Minio上的Etag
     * @throws Exception 读取异常
     */
    public String etag(FileInputStream fileInputStream) throws Exception {
        // Only the bytes from the channel's current position onward are hashed, for example 60
        // bytes for a 100-byte file whose position is 40.
        return etag(fileInputStream, fileInputStream.getChannel().size() - fileInputStream.getChannel().position());
    }

    /**
     * 获取文件在Minio上的Etag
     * @param inputStream 文件输入流
     * @param size 文件大小
     * @return 文件在Minio上的Etag
     * @throws Exception 读取异常
     */
    public String etag(InputStream inputStream, long size) throws Exception{
        // Minio的Etag计算规则如下
        String partMd5s = "";
        // The split size decides the part boundaries and must match the part size used on the
        // server, or the computed value will not match the stored ETag.
        long eTagSplitSize = BuilderMinioProperties.getInstance().getConfig().getETagSplitSize();
        int count = 1;
        if (size > eTagSplitSize) {
            // Example: size 25 with split size 10 gives ceil(2.5) = 3 parts. A size equal to the
            // split size stays at one part.
            count = (int) Math.ceil((double) size / eTagSplitSize);
        }
        // 下面是拆分流计算Md5后计算最后Md5
        byte[] bytes = count == 1 ? null : new byte[(int) eTagSplitSize];
        // Every part except the last reuses the split-size buffer. The last part gets its own
        // array of the exact remaining length.
        for (int i = 0; i < count; i++) {
            if (i == count - 1) {
                // 最后一个
                long endLength = size - (eTagSplitSize * (count - 1));
                // Continuing the example: 25 - 10 × 2 = 5 bytes in the last part. With one part
                // this is the whole size, which replaces the null buffer.
                bytes = new byte[(int) endLength];
            }
            int read = inputStream.readNBytes(bytes, 0, bytes.length);
            // A part that reads nothing, as with a zero-byte input, adds no digest, so the string
            // passed on can be empty.
            if (read != 0) {
                // Each part's hex digest is appended in order, giving a string of 32 hex
                // characters per part for MinioUtil.eTagAuto.
                String partMd5 = DigestUtils.md5DigestAsHex(bytes);
                partMd5s += partMd5;
            }
        }
        return MinioUtil.eTagAuto(partMd5s);
    }

    /**
     * 获取预签名地址：1为GET，2为POST，其余为PUT
     */
    public String preSignatureUpload(MinioSignatureBean minioSignatureBean) throws Exception {
        Method method = null;
        // Method code 1 maps to GET and 2 to POST. Every other value, including 0, falls to PUT.
        switch (minioSignatureBean.getMethod()){
            case 1:method = Method.GET;break;
            case 2:method = Method.POST;break;
            default:method = Method.PUT;
        }
        GetPresignedObjectUrlArgs build = GetPresignedObjectUrlArgs.builder()
                .bucket(minioSignatureBean.getBucketName())
                .object(minioSignatureBean.getFileName())
                .expiry(minioSignatureBean.getExpiry())
                .method(method)
                .build();
        // The signed URL is generated for the bucket and object given in the bean and is valid for
        // the given expiry.
        return minioClient.getPresignedObjectUrl(build);
    }

}
