/*
 * Moves photos to and from an S3 bucket. Each method builds its own client from the access and
 * secret keys in Constants and sets the US East 1 region. When Config.kServer() is set, the
 * endpoint is overridden and path-style access is used. Uploads are stored under
 * Config.kBucketDir() plus a name and made publicly readable. Downloads go through a presigned URL
 * and come back decoded as a Bitmap. Every method does blocking network I/O and reports failure
 * through its return value instead of throwing.
 */
package com.bralara.classmessenger.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.bralara.classmessenger.Config;
import com.bralara.classmessenger.Constants;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public class UploadPhoto {

    private static final String TAG = "UploadPhoto";

    public static boolean upload(final String filePath, String uniqueName,  Activity callActivity) {

        try {

            // An empty access key skips the upload and returns false, as a failed upload does.
            if (Constants.getAWS_ACCESS_KEY_ID(callActivity).isEmpty()) {
                return false;
            }
            AmazonS3Client s3Client = new AmazonS3Client(
                    new BasicAWSCredentials(Constants.getAWS_ACCESS_KEY_ID(callActivity),
                                            Constants.getAWS_SECRET_KEY(callActivity)));
            s3Client.setRegion(Region.getRegion(Regions.US_EAST_1));
            if (Config.kServer() != null) { s3Client.setEndpoint(Config.kServer().replaceAll("/$", "")); s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build()); }

            {

                String key = filePath;

                Log.d(TAG, " upload file path:" + key);
                Log.d(TAG, " upload file unique name:" + uniqueName);

                // The object key is the bucket directory joined with uniqueName; the local path
                // only selects which file is read.
                PutObjectRequest por = new PutObjectRequest("images.photos.example",
                                                            Config.kBucketDir() + uniqueName, new File(key));
                por.setCannedAcl(CannedAccessControlList.PublicRead);
                // Any failure in putObject is caught below and turns into a false result.
                s3Client.putObject(por);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Uploads several files with one client and returns true only if every put succeeds.
     */
    public static boolean upload(final HashMap<String, String> toUpload,
                                  Activity act) {
        boolean success = false;
        try {

            AmazonS3Client s3Client = new AmazonS3Client(
                    new BasicAWSCredentials(Constants.getAWS_ACCESS_KEY_ID(act),
                                            Constants.getAWS_SECRET_KEY(act)));
            s3Client.setRegion(Region.getRegion(Regions.US_EAST_1));
            if (Config.kServer() != null) { s3Client.setEndpoint(Config.kServer().replaceAll("/$", "")); s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build()); }

            // keys are local file paths, values are the object names in the bucket
            for (String key : toUpload.keySet()) {

                PutObjectRequest por = new PutObjectRequest("images.photos.example",
                                                            Config.kBucketDir() + toUpload.get(key), new File(key));
                por.setCannedAcl(CannedAccessControlList.PublicRead);
                // The first failing put leaves the loop, so files uploaded before it stay in the
                // bucket while the method returns false.
                s3Client.putObject(por);
            }

            success = true;

        } catch (Exception exception) {
            exception.printStackTrace();
            success = false;
        }

        return success;

    }

    /**
     * Returns null if the URL cannot be signed, the download fails or the bytes are not a
     * decodable image.
     */
    public static Bitmap getPhotoUriFromS3(String fileName, Activity act) {
        Bitmap bitmap = null;

        try {

            final AmazonS3Client s3Client = new AmazonS3Client(
                    new BasicAWSCredentials(Constants.getAWS_ACCESS_KEY_ID(act),
                                            Constants.getAWS_SECRET_KEY(act)));
            s3Client.setRegion(Region.getRegion(Regions.US_EAST_1));
            if (Config.kServer() != null) { s3Client.setEndpoint(Config.kServer().replaceAll("/$", "")); s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build()); }

            ResponseHeaderOverrides override = new ResponseHeaderOverrides();
            override.setContentType("image/jpeg");
            // prepare URL expiration date
            final Date expirationDate = new Date(System.currentTimeMillis() + 60 * 60 * 1000);

            final GeneratePresignedUrlRequest urlRequest =
                    new GeneratePresignedUrlRequest("images.photos.example", Config.kBucketDir()
                            + fileName);
            urlRequest.setExpiration(expirationDate);
            // Asks S3 to answer with Content-Type image/jpeg, whatever type was stored with the
            // object.
            urlRequest.setResponseHeaders(override);
            final URL url = s3Client.generatePresignedUrl(urlRequest);
            final Uri uri = Uri.parse(url.toURI().toString());
            Log.d(TAG, "download from s3:" + url.toString());

            InputStream in = url.openConnection().getInputStream();
            try {
                // decodeStream gives null for data it cannot decode, which the caller sees the
                // same way as a failed download.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                // The finally block closes the stream even when decoding throws.
                in.close();
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return bitmap;
    }

}
