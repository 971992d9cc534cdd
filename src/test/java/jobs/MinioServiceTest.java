package jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MinioClient;
import io.minio.ObjectStat;
import io.minio.Result;
import io.minio.http.Method;
import io.minio.messages.Item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.DigestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import top.blog.minio.bean.MinioFileBean;
import top.blog.minio.bean.MinioSignatureBean;
import top.blog.minio.bean.MinioStreamBean;
import top.blog.minio.bean.MinioUploadBean;
import top.blog.minio.properties.BuilderMinioProperties;
import top.blog.minio.service.MinioService;
import top.blog.minio.utils.FileFormatUtil;
import top.blog.minio.utils.FileStreamUtil;

/**
 * The jobs of the starter, run through the beans its auto-configuration makes, against the S3
 * stand-in that stubs/with-s3.sh starts on 127.0.0.1:9000.
 */
@SpringBootTest(classes = MinioServiceTest.App.class, properties = {
        "blog.builder.minio.config.host=http://127.0.0.1:9000/",
        "blog.builder.minio.config.username=S3RVER",
        "blog.builder.minio.config.password=S3RVER",
        "blog.builder.minio.config.add-url-host=" + MinioServiceTest.HOST,
        "blog.builder.minio.config.e-tag-split-size=1024",
        "blog.builder.minio.minio-code-config.file-address-exception.message=address unreadable",
        "blog.builder.minio.file-hex-type-list[0].name=png",
        "blog.builder.minio.file-hex-type-list[0].hex=89504E47",
        "blog.builder.minio.file-hex-type-list[0].content-type=image/png"})
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MinioServiceTest {

    // An empty configuration class; @EnableAutoConfiguration pulls in the starter, which supplies
    // the MinioService, MinioClient and BuilderMinioProperties beans autowired below.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    // This must equal the add-url-host property. Tests cut it off with substring(HOST.length()) to
    // get the "/bucket/..." address the service resolves.
    static final String HOST = "http://files.test";

    // A 32-hex string in the shape fileMd5Sign accepts; no stored object is expected to have this
    // md5.
    static final String MD5 = "0123456789abcdef0123456789abcdef";

    // Its first four bytes are the configured png hex signature, and at 11 bytes it stays far
    // below the 1024-byte split size.
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};

    // A fresh bucket name per run keeps objects from earlier runs out of this run's lookups.
    final String bucket = "jobs-" + System.currentTimeMillis();

    @Autowired
    MinioService minioService;

    @Autowired
    MinioClient minioClient;

    @Autowired
    BuilderMinioProperties properties;

    // Runs once because of PER_CLASS. Most tests write into this bucket.
    @BeforeAll
    void makeTestBucket() throws Exception {
        minioService.makeBucket(bucket);
    }

    @AfterEach
    void restoreSwitches() {
        // properties is the same singleton that getInstance returns, so a switch left on by one
        // test would leak into the next.
        properties.getConfig().setAddressUrlEncoder(false);
        properties.getConfig().setDownloadTheCalibrationFile(false);
        properties.setPreviewUseHexType(false);
        properties.setPreviewUseCompulsoryType(false);
        // Drops the mock request installed by inRequest, so later calls cannot write into a stale
        // response.
        RequestContextHolder.resetRequestAttributes();
    }

    static MockMultipartFile file(String name, byte[] bytes) {
        // Every file declares image/png. The extensionless "view" still previews as
        // application/octet-stream, so preview does not take its type from this value.
        return new MockMultipartFile("file", name, "image/png", bytes);
    }

    /** A stream whose first read call stops after two bytes, as a network stream may. */
    static InputStream shortReads(byte[] bytes) {
        // SequenceInputStream.read(byte[]) returns no more than the current stream holds, so the
        // first bulk read yields 2 bytes; readers must loop until their buffer is full.
        return new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 2),
                new ByteArrayInputStream(bytes, 2, bytes.length - 2));
    }

    static MockMultipartFile shortReadFile(String name, byte[] bytes) {
        // Only getInputStream reads in short chunks, while getBytes and getSize still see the
        // whole array.
        return new MockMultipartFile("file", name, "image/png", bytes) {
            @Override
            public InputStream getInputStream() {
                return shortReads(bytes);
            }
        };
    }

    static void assertCode(int code, Executable executable) {
        // RestCodeImpl.write builds messages as code, message and text, so matching the code as a
        // substring is enough.
        assertTrue(assertThrows(RuntimeException.class, executable).getMessage().contains(String.valueOf(code)));
    }

    static byte[] read(InputStream inputStream) throws Exception {
        // Closing here releases the object streams that the service opens.
        try (InputStream in = inputStream) {
            return in.readAllBytes();
        }
    }

    MockHttpServletResponse inRequest(Executable executable) throws Throwable {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // download and preview take their response from the request context rather than from a
        // parameter, so the body and headers end up in this mock response.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), response));
        executable.execute();
        return response;
    }

    @Test
    void startsWithBeansSignaturesAndCodesFromProperties() {
        assertNotNull(minioClient);
        assertSame(properties, BuilderMinioProperties.getInstance());
        assertEquals("image/png", properties.getFileHexTypeList().get(0).getContentType());
        // Only one hex entry is configured, yet index 1 is jpg, so the configured entry comes
        // first, ahead of built-in ones.
        assertEquals("jpg", properties.getFileHexTypeList().get(1).getName());
        // A doubled leading slash fails with code 40300, and the message uses the text from the
        // file-address-exception property.
        RuntimeException e = assertThrows(RuntimeException.class, () -> minioService.resolveFileAddress("//pic.png"));
        assertTrue(e.getMessage().contains("40300 address unreadable"));
    }

    @Test
    void uploadStoresUnderObjectName() throws Exception {
        // upload keeps the given object name, including its folder.
        MinioUploadBean bean = minioService.upload(bucket, "up/pic.png", file("pic.png", PNG));
        assertEquals(HOST + "/" + bucket + "/up/pic.png", bean.getUrl());
        assertEquals("up/pic.png", bean.getFileName());
        // The Etag of a single-part file is its plain md5 once the quotes are removed.
        assertEquals(DigestUtils.md5DigestAsHex(PNG), bean.getEtag().replace("\"", ""));
        assertArrayEquals(PNG, read(minioService.getMinioStreamBean(bean.getUrl().substring(HOST.length())).getFileInputStream()));

        // With addressUrlEncoder on, the space becomes %20 in the URL while the slash stays.
        properties.getConfig().setAddressUrlEncoder(true);
        assertEquals(HOST + "/" + bucket + "/dir/a%20b.png",
                minioService.upload(bucket, "dir/a b.png", file("a b.png", PNG)).getUrl());
    }

    @Test
    void onlyUploadStoresUnderMd5() throws Exception {
        String md5 = DigestUtils.md5DigestAsHex(PNG);
        // The callback adjusts the put arguments, and the metadata it adds comes back as the
        // x-amz-meta-origin header.
        MinioUploadBean bean = minioService.onlyUpload(bucket, "pic.png", file("pic.png", PNG),
                args -> args.userMetadata(Map.of("origin", "listener")));
        // The object is named by the md5 alone, but the URL ends in md5/pic.png, so
        // resolveFileAddress can still recover the file name.
        assertEquals(HOST + "/" + bucket + "/" + md5 + "/pic.png", bean.getUrl());
        ObjectStat stat = minioService.statObject(bucket, md5);
        assertEquals(PNG.length, stat.length());
        assertEquals(List.of("listener"), stat.httpHeaders().get("x-amz-meta-origin"));

        // The same bytes read in 2-byte-first chunks must give the same md5, and so the same URL.
        assertEquals(bean.getUrl(), minioService.onlyUpload(bucket, "pic.png", shortReadFile("pic.png", PNG)).getUrl());
        assertArrayEquals(PNG, read(minioService.getMinioStreamBean(bean.getUrl().substring(HOST.length())).getFileInputStream()));

        // A caller-supplied md5 in multipart form (hex plus "-2") is accepted as given, and the
        // file is stored under an address built from it.
        String given = MD5 + "-2";
        String url = minioService.onlyUpload(bucket, "given.png", file("given.png", PNG), given).getUrl();
        assertNotNull(minioService.statObject(url.substring(HOST.length())));

        properties.getConfig().setAddressUrlEncoder(true);
        assertEquals(HOST + "/" + bucket + "/" + md5 + "/a%20b.png",
                minioService.onlyUpload(bucket, "a b.png", file("a b.png", PNG)).getUrl());
    }

    @Test
    void onlyUploadRefusesLargeFileWithoutMd5() {
        // At 1025 bytes the file is over the 1024-byte split size, and with no md5 supplied it is
        // refused with code 40400.
        assertCode(40400, () -> minioService.onlyUpload(bucket, "big.bin", file("big.bin", new byte[1025])));
    }

    @Test
    void fileMd5SignAcceptsMd5AndMultipartForm() throws Exception {
        // A plain 32-hex md5 and the md5-N form both pass without throwing.
        minioService.fileMd5Sign(MD5);
        minioService.fileMd5Sign(MD5 + "-3");
        // Null, too short, a short md5 with a suffix, two suffixes, and 33 hex characters each
        // fail with 40500 in onlyUpload's md5 check.
        for (String bad : new String[]{null, "abc", "abc-3", MD5 + "-3-4", MD5 + "0"}) {
            assertCode(40500, () -> minioService.onlyUpload(bucket, "a.png", file("a.png", PNG), bad));
        }
    }

    @Test
    void resolveFileAddressBranches() throws Exception {
        // When a 32-hex segment sits before the name, md5 and objectName both equal that segment
        // and fileName is the last segment.
        MinioFileBean isolated = minioService.resolveFileAddress("/b/" + MD5 + "/pic.png");
        assertEquals(List.of("b", "pic.png", MD5, MD5), List.of(isolated.getBucketName(), isolated.getFileName(),
                isolated.getMd5(), isolated.getObjectName()));
        // A 32-hex last segment still counts as the md5, but objectName keeps the folder before
        // it.
        MinioFileBean md5Last = minioService.resolveFileAddress("b/dir/" + MD5);
        assertEquals(MD5, md5Last.getMd5());
        assertEquals("dir/" + MD5, md5Last.getObjectName());
        // A plain path has no md5, and its objectName is everything after the bucket.
        MinioFileBean path = minioService.resolveFileAddress("b/dir/pic.png");
        assertNull(path.getMd5());
        assertEquals("dir/pic.png", path.getObjectName());
        assertEquals("pic.png", minioService.resolveFileAddress("b/pic.png").getObjectName());
        // An address with a single segment fails with 40200.
        assertCode(40200, () -> minioService.resolveFileAddress("/pic.png"));
    }

    @Test
    void statObjectGivesNullWhenMissing() throws Exception {
        minioService.upload(bucket, "stat.png", file("stat.png", PNG));
        // statObject takes either a full address with a leading slash or a bucket plus an object
        // name.
        assertEquals(PNG.length, minioService.statObject("/" + bucket + "/stat.png").length());
        // A missing object gives null rather than an exception.
        assertNull(minioService.statObject(bucket, "missing.png"));
    }

    @Test
    void tagsAreReadBack() throws Exception {
        minioService.upload(bucket, "tags.png", file("tags.png", PNG));
        minioService.setObjectTags(bucket, "tags.png", Map.of("kind", "picture"));
        assertEquals(Map.of("kind", "picture"), minioService.getObjectTags(bucket, "tags.png"));
    }

    @Test
    void bucketsAndListingWithAFolder() throws Exception {
        String listed = bucket + "-list";
        // true means the bucket was created; false means it already existed.
        assertTrue(minioService.makeBucket(listed));
        assertEquals(false, minioService.makeBucket(listed));
        byte[] note = "note".getBytes();
        minioService.upload(listed, "dir/pic.png", file("pic.png", PNG));
        minioService.upload(listed, "note.txt", file("note.txt", note));
        List<String> names = new ArrayList<>();
        // The listing includes objects inside folders under their full names, in name order.
        for (Result<Item> result : minioService.getBucketObjects(listed)) {
            names.add(result.get().objectName());
        }
        assertEquals(List.of("dir/pic.png", "note.txt"), names);
        // bucketObjectContain finds the object whose content md5 is given, and gives null when
        // none matches.
        assertEquals("note.txt", minioService.bucketObjectContain(listed, DigestUtils.md5DigestAsHex(note)).objectName());
        assertNull(minioService.bucketObjectContain(listed, MD5));
    }

    @Test
    void deleteRemovesTheObject() throws Exception {
        minioService.upload(bucket, "gone.png", file("gone.png", PNG));
        minioService.upload(bucket, "gone2.png", file("gone2.png", PNG));
        // deleteFile takes either an address, or an object name followed by the bucket, which is
        // the reverse of statObject's order.
        assertTrue(minioService.deleteFile("/" + bucket + "/gone.png"));
        assertTrue(minioService.deleteFile("gone2.png", bucket));
        assertNull(minioService.statObject(bucket, "gone.png"));
        assertNull(minioService.statObject(bucket, "gone2.png"));
    }

    @Test
    void streamBeanAndCalibration() throws Exception {
        // The object is stored under its md5, yet the stream bean reports the name taken from the
        // URL's last segment.
        String url = minioService.onlyUpload(bucket, "s.png", file("s.png", PNG)).getUrl().substring(HOST.length());
        MinioStreamBean bean = minioService.getMinioStreamBean(url);
        assertEquals(List.of(bucket, "s.png"), List.of(bean.getBucketName(), bean.getFileName()));
        assertArrayEquals(PNG, read(bean.getFileInputStream()));

        // With the calibration switch on, a missing object fails with 40100 when the stream bean
        // is requested.
        properties.getConfig().setDownloadTheCalibrationFile(true);
        assertCode(40100, () -> minioService.getMinioStreamBean(bucket + "/missing.png"));
    }

    @Test
    void downloadWritesAttachment() throws Throwable {
        minioService.upload(bucket, "down load.png", file("down load.png", PNG));
        MockHttpServletResponse response = inRequest(() -> minioService.download(bucket + "/down load.png"));
        assertArrayEquals(PNG, response.getContentAsByteArray());
        // URL encoding turns the space in the name into + in the attachment filename.
        assertEquals("attachment;filename=down+load.png", response.getHeader("Content-Disposition"));
        assertTrue(response.getContentType().startsWith("application/octet-stream"));
        assertEquals("*", response.getHeader("Access-Control-Allow-Origin"));
        assertEquals("max-age=80000,must-revalidate", response.getHeader("cache-control"));
    }

    @Test
    void previewChoosesContentType() throws Throwable {
        minioService.upload(bucket, "view.png", file("view.png", PNG));
        minioService.upload(bucket, "view", file("view", PNG));
        // The .png extension gives image/png and no Content-Disposition header, so the file is
        // served inline.
        MockHttpServletResponse byName = inRequest(() -> minioService.preview(bucket + "/view.png"));
        assertEquals("image/png", byName.getContentType());
        assertNull(byName.getHeader("Content-Disposition"));
        assertArrayEquals(PNG, byName.getContentAsByteArray());

        // With no extension and hex detection off, the type is unknown, so preview falls back to
        // an attachment just as download does.
        MockHttpServletResponse unknown = inRequest(() -> minioService.preview(bucket + "/view"));
        assertEquals("application/octet-stream", unknown.getContentType());
        assertEquals("attachment;filename=view", unknown.getHeader("Content-Disposition"));

        // With previewUseHexType on, the object's first bytes are matched against the hex list, so
        // the extensionless file gets image/png.
        properties.setPreviewUseHexType(true);
        MockHttpServletResponse byHead = inRequest(() -> minioService.preview(bucket + "/view"));
        assertEquals("image/png", byHead.getContentType());
        assertArrayEquals(PNG, byHead.getContentAsByteArray());

        // The head must be read fully even when the first read returns only 2 bytes, or the
        // four-byte signature would not match.
        assertEquals("image/png", new FileStreamUtil(shortReads(PNG), new ByteArrayOutputStream())
                .getFileContentType().getContentType());

        // With previewUseCompulsoryType on, the type stops following the name, and this .png is
        // served as image/jpeg.
        properties.setPreviewUseCompulsoryType(true);
        assertEquals("image/jpeg", inRequest(() -> minioService.preview(bucket + "/view.png")).getContentType());
    }

    @Test
    void fileFormatMatchesSignatureOrGivesEmptyBean() {
        assertEquals("application/pdf", FileFormatUtil.fileFormatTypeHandler("%PDF-1.7 x".getBytes()).getContentType());
        // Text that matches no signature gives a bean with a null name, not a null bean.
        assertNull(FileFormatUtil.fileFormatTypeHandler("plain text".getBytes()).getName());
    }

    @Test
    void etagIsMd5OrMultipartRule() throws Exception {
        // 1000 bytes fit in one 1024-byte part, so the Etag is the plain md5.
        byte[] small = new byte[1000];
        small[0] = 7;
        assertEquals(DigestUtils.md5DigestAsHex(small), minioService.etag(file("small", small)));

        byte[] large = new byte[2500];
        large[2499] = 9;
        ByteArrayOutputStream digests = new ByteArrayOutputStream();
        // 2500 bytes split into parts of 1024, 1024 and 452 bytes. Their raw 16-byte digests are
        // joined and hashed, and "-3" is appended, the same rule eTagAuto applies to hex.
        for (int from = 0; from < large.length; from += 1024) {
            digests.write(DigestUtils.md5Digest(Arrays.copyOfRange(large, from, Math.min(from + 1024, large.length))));
        }
        String expected = DigestUtils.md5DigestAsHex(digests.toByteArray()) + "-3";
        assertEquals(expected, minioService.etag(file("large", large)));
        // A short-reading stream and a file stream must give the same result, so part boundaries
        // must not depend on how much each read returns.
        assertEquals(expected, minioService.etag(shortReadFile("large", large)));
        Path path = Files.write(Files.createTempFile("etag", ".bin"), large);
        try (FileInputStream in = new FileInputStream(path.toFile())) {
            assertEquals(expected, minioService.etag(in));
        }
    }

    /**
     * The stand-in does not check V4 signatures, so the method a URL is signed for is compared with
     * the client's own URL for that method, made in the same second.
     */
    String signedFor(MinioSignatureBean signature, Method method) throws Exception {
        // Loops until both URLs carry the same X-Amz-Date, because a second ticking over between
        // the two calls changes the signature. After that the URLs must match exactly, which pins
        // down the signed method.
        while (true) {
            String url = minioService.preSignatureUpload(signature);
            // This expiry must equal the bean's 600 seconds, or the URLs would differ even when
            // the methods agree.
            String direct = minioClient.getPresignedObjectUrl(GetPresignedObjectUrlArgs.builder().method(method)
                    .bucket(signature.getBucketName()).object(signature.getFileName()).expiry(600).build());
            // Everything but the X-Amz-Date value is dropped, so only the signing timestamps are
            // compared.
            String date = ".*X-Amz-Date=(\\w+).*";
            if (url.replaceAll(date, "$1").equals(direct.replaceAll(date, "$1"))) {
                assertEquals(direct, url);
                return url;
            }
        }
    }

    @Test
    void presignedUrlsByMethod() throws Exception {
        MinioSignatureBean signature = new MinioSignatureBean();
        signature.setBucketName(bucket);
        signature.setFileName("signed.png");
        signature.setExpiry(600);
        // The values 2, 3 and then 1 cover all three branches of the method code.
        signature.setMethod(2);
        signedFor(signature, Method.POST);
        signature.setMethod(3);
        // The PUT URL carries out a real upload without client credentials, and the GET URL then
        // reads the same bytes back.
        HttpURLConnection put = (HttpURLConnection) new URL(signedFor(signature, Method.PUT)).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(PNG);
        assertEquals(200, put.getResponseCode());

        signature.setMethod(1);
        HttpURLConnection get = (HttpURLConnection) new URL(signedFor(signature, Method.GET)).openConnection();
        assertArrayEquals(PNG, read(get.getInputStream()));
    }

    @Test
    void fileNameSuffixGoesBeforeTheExtension() {
        // The suffix is joined with an underscore before the last dot only, so the earlier dot in
        // "a.b" stays where it is.
        assertEquals("a.b_s.png", MinioService.fileNameSuffix("a.b.png", "s"));
    }
}
