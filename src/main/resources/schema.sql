CREATE TABLE IF NOT EXISTS account (
	uid VARCHAR(32) PRIMARY KEY,
	accountsn VARCHAR,
	payuid VARCHAR,
	useruid VARCHAR,
	username VARCHAR,
	useremail VARCHAR,
	userip VARCHAR,
	money DOUBLE,
	available DOUBLE,
	site VARCHAR,
	resulturl VARCHAR,
	notifyurl VARCHAR,
	bank VARCHAR,
	type VARCHAR,
	state VARCHAR
);

CREATE TABLE IF NOT EXISTS refund (
	uid VARCHAR(32) PRIMARY KEY,
	accountuid VARCHAR,
	useruid VARCHAR,
	useremail VARCHAR,
	username VARCHAR,
	site VARCHAR,
	money DOUBLE,
	state VARCHAR,
	bank VARCHAR
);
