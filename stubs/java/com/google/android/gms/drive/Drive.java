// Stand-in for the Drive Android API's entry point, which no registry serves. A file's metadata is read from its
// DriveId alone, with no network: its alternate link is Drive's viewer address for the file's resource id.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class Drive {
    public static final Api<?> API = new Api<Object>("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final DriveApi DriveApi = new DriveApi() {
        @Override
        public DriveFile getFile(GoogleApiClient apiClient, final DriveId id) {
            return client -> new PendingResult<DriveResource.MetadataResult>() {
                @Override
                protected DriveResource.MetadataResult result() {
                    Metadata metadata = new Metadata() {
                        @Override
                        public String getAlternateLink() {
                            return "https://drive.google.com/file/d/" + id.getResourceId() + "/view";
                        }
                    };
                    return new DriveResource.MetadataResult() {
                        @Override
                        public Status getStatus() {
                            return new Status(0);
                        }

                        @Override
                        public Metadata getMetadata() {
                            return metadata;
                        }
                    };
                }
            };
        }

        @Override
        public OpenFileActivityBuilder newOpenFileActivityBuilder() {
            return new OpenFileActivityBuilder();
        }
    };

    private Drive() {
    }
}
