-- Tables that CorrelationMatrixDumper and PreTradeAnalysis read and write (PostgreSQL).

CREATE TABLE IF NOT EXISTS pre_trade_correlation_matrix (
    pair        varchar(64) NOT NULL,
    correlation double precision
);

CREATE TABLE IF NOT EXISTS pre_trade_analytics_symbol_details (
    symbol             varchar(32) PRIMARY KEY,
    ask                double precision,
    avg_daily_volume   bigint,
    outstanding_shares bigint,
    daily_volatility   double precision
);

CREATE TABLE IF NOT EXISTS pre_trade_report_details (
    report_row_id      integer PRIMARY KEY,
    report_id          integer NOT NULL,
    symbol             varchar(32),
    company_name       varchar(128),
    sector             varchar(64),
    side               varchar(8),
    shares             integer,
    trade_days         integer,
    risk_tolerance     varchar(16),
    start_time         timestamp,
    end_time           timestamp,
    last_update_time   timestamp,
    bid                double precision,
    ask                double precision,
    arrival_price      double precision,
    liquidity          double precision,
    todays_open        double precision,
    outstanding_shares double precision,
    prev_close         double precision,
    avg_daily_volume   double precision,
    daily_volatility   double precision,
    cost_estimate      double precision
);
