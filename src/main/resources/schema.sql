CREATE TABLE IF NOT EXISTS visitor_count (
    visitor_count_id_pk INT AUTO_INCREMENT PRIMARY KEY,
    count INT NOT NULL,
    ip_address VARCHAR(45) NOT NULL,
    last_visited_date TIMESTAMP,
    last_session_id VARCHAR(255)
);
