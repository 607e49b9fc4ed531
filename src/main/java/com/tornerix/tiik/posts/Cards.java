/*
 * Plain data holder for one post or chat card, whose public fields are read and written directly
 * with no behaviour or validation; the image is held both as URLs and as a ParseFile.
 */
package com.tornerix.tiik.posts;

import com.parse.ParseFile;

import java.util.Date;
import java.util.List;

public class Cards {
    public String title;
    public String price;
    public String largeImageUrl;
    public String thumbImageUrl;
    public String locality;
    public String postcode;
    public Boolean notifySeller;
    public Boolean notifyBuyer;
    public String sellerAlias;
    public String buyerAlias;
    public String postIDPost;
    public String chatIDPost;
    public String userIDPost;
    public Date lastMessageDate;
    public List<String> tagList;
    public ParseFile parseImage;
}
