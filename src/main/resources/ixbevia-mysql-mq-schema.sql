-- The queue's two tables, for MySQL or MariaDB. Statuses: 0 pending, 1 claimed, 2 done, 3 dead-lettered.
CREATE TABLE IF NOT EXISTS ixbevia_message_queue (
    id                BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    topic             VARCHAR(255) NOT NULL,
    payload           TEXT,
    status            INT          NOT NULL DEFAULT 0,
    retry_count       INT          NOT NULL DEFAULT 0,
    max_retry         INT          NOT NULL DEFAULT 3,
    next_process_time DATETIME     NOT NULL,
    create_time       DATETIME     NOT NULL,
    update_time       DATETIME
);

-- id is the queue row's id. max_retry is the message's own, which replay restores.
CREATE TABLE IF NOT EXISTS ixbevia_dead_letter_queue (
    id          BIGINT       NOT NULL PRIMARY KEY,
    topic       VARCHAR(255) NOT NULL,
    payload     TEXT,
    error_msg   TEXT,
    max_retry   INT          NOT NULL,
    del_flag    INT          NOT NULL DEFAULT 0,
    create_time DATETIME     NOT NULL
);
