-- Stand-in for the CMS host's own tables (see velrerio.server.HostStartup).
CREATE TABLE users (
    user_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    login_name VARCHAR(128) NOT NULL UNIQUE,
    login_password VARCHAR(128) NOT NULL DEFAULT '',
    first_name VARCHAR(128) NOT NULL DEFAULT '',
    last_name VARCHAR(128) NOT NULL DEFAULT '',
    company VARCHAR(128) NOT NULL DEFAULT '',
    email VARCHAR(128) NOT NULL DEFAULT '',
    home_phone VARCHAR(64) NOT NULL DEFAULT '',
    mobile_phone VARCHAR(64) NOT NULL DEFAULT '',
    other_phone VARCHAR(64) NOT NULL DEFAULT '',
    active TINYINT NOT NULL DEFAULT 1
);

CREATE TABLE roles (
    role_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    role_name VARCHAR(128) NOT NULL UNIQUE
);

CREATE TABLE user_roles_crossref (
    user_id INT NOT NULL,
    role_id INT NOT NULL,
    PRIMARY KEY (user_id, role_id)
);

CREATE TABLE meta (
    meta_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    doc_type INT NOT NULL DEFAULT 2,
    meta_headline VARCHAR(255) NOT NULL DEFAULT '',
    alias VARCHAR(255) NULL UNIQUE,
    publication_status VARCHAR(20) NOT NULL DEFAULT 'NEW',
    publisher_id INT NULL,
    template VARCHAR(128) NULL,
    date_created DATETIME NOT NULL,
    date_modified DATETIME NOT NULL
) AUTO_INCREMENT = 1001;

CREATE TABLE imcms_text_doc_texts (
    doc_id INT NOT NULL,
    no INT NOT NULL,
    text LONGTEXT NOT NULL,
    type TINYINT NOT NULL DEFAULT 1,
    PRIMARY KEY (doc_id, no)
);

CREATE TABLE imcms_text_doc_menu_items (
    doc_id INT NOT NULL,
    menu_no INT NOT NULL,
    to_doc_id INT NOT NULL,
    sort_key INT NOT NULL DEFAULT 0,
    PRIMARY KEY (doc_id, menu_no, to_doc_id)
);

CREATE TABLE category_types (
    category_type_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(128) NOT NULL UNIQUE
);

CREATE TABLE categories (
    category_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    category_type_id INT NOT NULL,
    name VARCHAR(128) NOT NULL,
    UNIQUE (category_type_id, name)
);

CREATE TABLE document_categories (
    meta_id INT NOT NULL,
    category_id INT NOT NULL,
    PRIMARY KEY (meta_id, category_id)
);
