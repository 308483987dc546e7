-- Stand-in for the CMS host's first data (see velrerio.server.HostStartup): the superadmin
-- admin/admin, the default user, a plain CMS user redaktor/redaktor, the roles, category types and
-- categories the add-on's settings name, the start and apply pages with the add-on's template and
-- the client's document (alias = the client category's name).
INSERT INTO users (user_id, login_name, login_password, first_name, last_name) VALUES
    (1, 'admin', 'admin', 'Admin', 'Administratör'),
    (2, 'user', '', '', ''),
    (3, 'redaktor', 'redaktor', 'Rut', 'Redaktör');

UPDATE users SET mobile_phone = '070-555 00 01' WHERE user_id = 3;

INSERT INTO roles (role_id, role_name) VALUES
    (1, 'Superadmin'),
    (2, 'kund_admin'),
    (3, 'service_admin_smsworkflow'),
    (4, 'smsworkflow_person_admin'),
    (5, 'smsworkflow_person'),
    (6, 'smsworkflow_person_visible'),
    (7, 'smsworkflow_person_approved');

INSERT INTO user_roles_crossref (user_id, role_id) VALUES (1, 1);

INSERT INTO category_types (category_type_id, name) VALUES
    (1, 'smsworkflow'),
    (2, 'smsworkflow_account_categories'),
    (3, 'service'),
    (4, 'client');

INSERT INTO categories (category_type_id, name) VALUES
    (1, 'smsworkflow_account'),
    (1, 'smsworkflow_job'),
    (1, 'smsworkflow_person'),
    (3, 'smsworkflow_service'),
    (4, 'demokund');

INSERT INTO meta (meta_id, meta_headline, alias, publication_status, publisher_id, template, date_created, date_modified) VALUES
    (1001, 'SMS Workflow', 'smsworkflow', 'APPROVED', 1, 'smsworkflow', NOW(), NOW()),
    (1002, 'Ansök', 'ansok', 'APPROVED', 1, 'smsworkflow', NOW(), NOW()),
    (1003, 'Jobblista', 'jobblista', 'APPROVED', 1, 'smsworkflow', NOW(), NOW()),
    (1004, 'Logga in', 'login', 'APPROVED', 1, 'smsworkflow', NOW(), NOW()),
    (1005, 'Demokund', 'demokund', 'APPROVED', 1, NULL, NOW(), NOW());

-- the client: 105 originator shown in job sends, 10101 SMS prefixes, 10102/10103 gateway user and
-- password, 10104 job code length (prefix DK and a code of 4 make the six the repeater reads),
-- 10105 originator address
INSERT INTO imcms_text_doc_texts (doc_id, no, text, type) VALUES
    (1005, 105, 'Demokund', 0),
    (1005, 10101, 'DK', 0),
    (1005, 10102, 'demo', 0),
    (1005, 10103, 'demo123', 0),
    (1005, 10104, '4', 0),
    (1005, 10105, 'Demokund', 0);
