/* Stand-in for the CMS host API: a document, as loaded from the meta table with its categories.
 * Changes stay on the object until DocumentService.saveChanges stores them. */
package com.velrerio.imcms.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Document {

    public static enum PublicationStatus {
        NEW, APPROVED, DISAPPROVED
    }

    public static final class Comparator {

        public static final java.util.Comparator<Document> HEADLINE = new java.util.Comparator<Document>() {
            public int compare(Document d1, Document d2) {
                return d1.getHeadline().compareToIgnoreCase(d2.getHeadline());
            }
        };

        private Comparator() {
        }
    }

    int id;
    String headline = "";
    String alias;
    PublicationStatus publicationStatus = PublicationStatus.NEW;
    int publisherId;
    String templateName;
    Date createdDatetime;
    Date modifiedDatetime;
    final List<Category> categories = new ArrayList<Category>();

    public int getId() {
        return id;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The alias, or the id where there is none. */
    public String getName() {
        return null != alias ? alias : id + "";
    }

    public PublicationStatus getPublicationStatus() {
        return publicationStatus;
    }

    public void setPublicationStatus(PublicationStatus publicationStatus) {
        this.publicationStatus = publicationStatus;
    }

    public boolean isPublished() {
        return PublicationStatus.APPROVED.equals(publicationStatus);
    }

    /** Documents are never archived here, so a published document is active. */
    public boolean isActive() {
        return isPublished();
    }

    public User getPublisher() {
        return new UserService().getUser(publisherId);
    }

    public void setPublisher(User publisher) {
        this.publisherId = publisher.getId();
    }

    public void setTemplate(Template template) {
        this.templateName = null == template ? null : template.getName();
    }

    public String getTemplateName() {
        return templateName;
    }

    public Date getCreatedDatetime() {
        return createdDatetime;
    }

    public Date getModifiedDatetime() {
        return modifiedDatetime;
    }

    public Category[] getCategories() {
        return categories.toArray(new Category[categories.size()]);
    }

    public Category[] getCategoriesOfType(CategoryType type) {
        List<Category> ofType = new ArrayList<Category>();
        for (Category category : categories) {
            if (category.getType().equals(type)) {
                ofType.add(category);
            }
        }
        return ofType.toArray(new Category[ofType.size()]);
    }

    public void addCategory(Category category) {
        if (!categories.contains(category)) {
            categories.add(category);
        }
    }

    public void removeCategory(Category category) {
        categories.remove(category);
    }
}
