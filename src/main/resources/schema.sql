-- Schema of the source catalogue, in SQL that Oracle and PostgreSQL both take.

CREATE SEQUENCE source_id_seq;
CREATE SEQUENCE name_id_seq;
CREATE SEQUENCE type_id_seq;
CREATE SEQUENCE catalogue_id_seq;
CREATE SEQUENCE range_id_seq;
CREATE SEQUENCE measurement_id_seq;

CREATE TABLE sources (
    source_id INTEGER PRIMARY KEY
);

CREATE TABLE names (
    name_id INTEGER PRIMARY KEY,
    source_name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE source_name (
    source_id INTEGER NOT NULL REFERENCES sources (source_id),
    name_id INTEGER NOT NULL REFERENCES names (name_id),
    PRIMARY KEY (source_id, name_id)
);

CREATE TABLE types (
    type_id INTEGER PRIMARY KEY,
    type_name VARCHAR(255) NOT NULL
);

CREATE TABLE source_type (
    source_id INTEGER NOT NULL REFERENCES sources (source_id),
    type_id INTEGER NOT NULL REFERENCES types (type_id),
    PRIMARY KEY (source_id, type_id)
);

CREATE TABLE catalogues (
    catalogue_id INTEGER PRIMARY KEY,
    catalogue_name VARCHAR(255) NOT NULL
);

CREATE TABLE ranges (
    range_id INTEGER PRIMARY KEY,
    range_name VARCHAR(255) NOT NULL,
    frequency_min DOUBLE PRECISION NOT NULL,
    frequency_max DOUBLE PRECISION NOT NULL
);

CREATE TABLE measurements (
    measurement_id INTEGER PRIMARY KEY,
    source_id INTEGER NOT NULL REFERENCES sources (source_id),
    catalogue_id INTEGER,
    ra DOUBLE PRECISION,
    ra_uncertainty DOUBLE PRECISION,
    dec DOUBLE PRECISION,
    dec_uncertainty DOUBLE PRECISION,
    frequency DOUBLE PRECISION,
    flux DOUBLE PRECISION,
    flux_uncertainty DOUBLE PRECISION,
    degree DOUBLE PRECISION,
    degree_uncertainty DOUBLE PRECISION,
    angle DOUBLE PRECISION,
    angle_uncertainty DOUBLE PRECISION,
    extension DOUBLE PRECISION,
    fluxratio DOUBLE PRECISION,
    uvmin DOUBLE PRECISION,
    uvmax DOUBLE PRECISION,
    origin VARCHAR(255),
    date_observed TIMESTAMP,
    date_created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    valid INTEGER DEFAULT 1
);
