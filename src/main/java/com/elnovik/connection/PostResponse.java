/*
 * Reply to the create and edit post calls: a success flag and the post.
 */
package com.elnovik.connection;

import com.elnovik.features.soapbox.SoapboxPost;

public class PostResponse extends BaseResponse {
    public boolean success;
    public SoapboxPost post;
}
