-- The add-on's own tables, in the CMS's database (MariaDB).

-- Administrators and messengers of an account (account_id = the account document's id).
CREATE TABLE `_smsworkflow_account_rights` (
    `account_id` INT NOT NULL,
    `user_id` INT NOT NULL,
    PRIMARY KEY (`account_id`, `user_id`)
);

CREATE TABLE `_smsworkflow_account_messengers` (
    `account_id` INT NOT NULL,
    `user_id` INT NOT NULL,
    PRIMARY KEY (`account_id`, `user_id`)
);

-- Status definitions of an account or a job (meta_id). Group 1 holds the out-statuses, sent as a
-- message; group 2 the in-statuses, answered with their code. The add-on reads SELECT * by
-- position, counting from 0: column 2 is the name shown to the person, column 5 the reply code.
-- Ids start at 100: 1 and 2 are the statuses of a new assignment (asked by SMS, registered by its
-- own SMS).
CREATE TABLE `_smsworkflow_status` (
    `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `meta_id` INT NOT NULL,
    `name` VARCHAR(255) NOT NULL DEFAULT '',
    `text` VARCHAR(255) NOT NULL DEFAULT '',
    `message` TEXT NOT NULL DEFAULT '',
    `code` VARCHAR(64) NOT NULL DEFAULT '',
    `mark` VARCHAR(64) NOT NULL DEFAULT '',
    `color` VARCHAR(64) NOT NULL DEFAULT '',
    `display_color` VARCHAR(64) NOT NULL DEFAULT '',
    `group` INT NOT NULL,
    `sort_key` INT NOT NULL DEFAULT 0,
    KEY (`meta_id`, `group`)
) AUTO_INCREMENT = 100;

-- A person (person document id) on a job (job document id) and the id of their status.
CREATE TABLE `_smsworkflow_person_assignments` (
    `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `job_id` INT NOT NULL,
    `person_id` INT NOT NULL,
    `status` VARCHAR(16) NOT NULL DEFAULT '1',
    `last_updated` DATETIME NOT NULL,
    KEY (`job_id`)
);

-- Free-text answers to a job; user is the person document's id.
CREATE TABLE `_smsworkflow_freetext_messages` (
    `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `senddate` DATETIME NULL,
    `receiveddate` DATETIME NOT NULL,
    `job_id` INT NOT NULL,
    `originator` VARCHAR(64) NOT NULL DEFAULT '',
    `ericsson_id` VARCHAR(64) NOT NULL DEFAULT '',
    `message` TEXT NOT NULL DEFAULT '',
    `user` INT NOT NULL,
    `account_id` INT NOT NULL,
    KEY (`job_id`)
);

-- Every SMS sent.
CREATE TABLE `_smsworkflow_sms_log` (
    `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `date` DATETIME NOT NULL,
    `job_id` INT NOT NULL DEFAULT 0,
    `destination` VARCHAR(64) NOT NULL DEFAULT '',
    `status` VARCHAR(255) NOT NULL DEFAULT '',
    `ericsson_id` VARCHAR(64) NOT NULL DEFAULT '',
    `message` TEXT NOT NULL DEFAULT '',
    `user` VARCHAR(128) NOT NULL DEFAULT '',
    `account_id` INT NOT NULL DEFAULT 0
);

-- Every SMS received, with what came of it.
CREATE TABLE `_smsworkflow_received_sms_log` (
    `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `date` DATETIME NOT NULL,
    `job_id` INT NOT NULL DEFAULT 0,
    `account_id` INT NOT NULL DEFAULT 0,
    `originator_address` VARCHAR(64) NULL,
    `status` VARCHAR(16) NOT NULL DEFAULT '',
    `ericsson_id` VARCHAR(64) NOT NULL DEFAULT '',
    `message` TEXT NOT NULL DEFAULT '',
    `error` VARCHAR(255) NOT NULL DEFAULT '',
    `original_message` TEXT NOT NULL DEFAULT '',
    `prefix` VARCHAR(16) NOT NULL DEFAULT '',
    `code` VARCHAR(16) NOT NULL DEFAULT ''
);
