-- Stand-in for the register software's own database (named sqlpos by default). The point-of-sale
-- program owns these tables; this file holds only the columns that the syncer reads and writes,
-- and sample rows for two receipts. Loading it again resets both tables.

DROP TABLE IF EXISTS sales;
DROP TABLE IF EXISTS plu;

-- One row for each receipt line; the receipt's own values repeat on each of its lines.
CREATE TABLE sales (
    docid     varchar(20)   NOT NULL,           -- receipt id (numeric text), unique on its date
    bon       varchar(20),                      -- receipt number
    ecrid     varchar(20),                      -- cash register
    operno    varchar(60),                      -- cashier
    date      varchar(8)    NOT NULL,           -- YYYYMMDD
    "time"    varchar(8)    NOT NULL,           -- HH24:MI:SS
    grynais   numeric(12,2) NOT NULL DEFAULT 0, -- paid in cash
    cekiais   numeric(12,2),                    -- paid by cheque
    kreditas  numeric(12,2),                    -- paid on credit
    pay1      numeric(12,2),
    pay2      numeric(12,2),
    pay3      numeric(12,2),
    pay4      numeric(12,2),
    kortele   numeric(12,2),                    -- paid by card
    bontotal  numeric(12,2) NOT NULL,           -- receipt total
    lojuser   varchar(30),                      -- loyalty card
    pluime    varchar(100),                     -- line: product name
    plu       varchar(30),                      -- line: product code
    plubar    varchar(30),                      -- line: barcode
    qty       numeric(12,3) NOT NULL,           -- line: quantity
    plucena   numeric(12,2) NOT NULL,           -- line: unit price after discount
    nadbotst  numeric(12,2) NOT NULL DEFAULT 0, -- line: discount amount
    nuolproc  numeric(5,2)  NOT NULL DEFAULT 0, -- line: discount percent
    vat_proc  numeric(5,2)  NOT NULL,           -- line: VAT percent
    pvm       numeric(12,2) NOT NULL,           -- line: VAT amount
    total     numeric(12,2) NOT NULL            -- line: total after discount
);

-- The register's products.
CREATE TABLE plu (
    id        integer PRIMARY KEY,
    pluime    varchar(100),                     -- name
    plucod    varchar(30),                      -- code
    plubar    varchar(30),                      -- barcode
    cena      numeric(12,2),                    -- price with VAT
    vat       integer,                          -- register VAT code
    cialoqty  integer,                          -- 1 when sold by weight
    grp       integer,                          -- group id
    grpname   varchar(50),                      -- group name
    freeprc   integer                           -- 1 when the price is typed at the till
);

INSERT INTO sales (docid, bon, ecrid, operno, date, "time", grynais, kortele, bontotal, lojuser,
                   pluime, plu, plubar, qty, plucena, nadbotst, nuolproc, vat_proc, pvm, total) VALUES
    ('1001', '15', 'K1', 'Ona Petraitienė', '20251201', '09:15:00', 6.38, NULL, 6.38, NULL,
     'Pienas 2,5 %', '1001', '4770001000011', 2.000, 1.29, 0.00, 0, 21, 0.45, 2.58),
    ('1001', '15', 'K1', 'Ona Petraitienė', '20251201', '09:15:00', 6.38, NULL, 6.38, NULL,
     'Duona', '1002', '4770001000028', 1.000, 1.80, 0.20, 10, 21, 0.31, 1.80),
    ('1001', '15', 'K1', 'Ona Petraitienė', '20251201', '09:15:00', 6.38, NULL, 6.38, NULL,
     'Obuoliai', '1003', NULL, 1.250, 1.60, 0.00, 0, 9, 0.17, 2.00),
    ('1002', '16', 'K1', 'Jonas Jonaitis', '20251201', '10:42:30', 0, 14.18, 14.18, 'LOJ-0001',
     'Kava 500 g', '2001', '4770002000010', 1.000, 7.99, 0.00, 0, 21, 1.39, 7.99),
    ('1002', '16', 'K1', 'Jonas Jonaitis', '20251201', '10:42:30', 0, 14.18, 14.18, 'LOJ-0001',
     'Sūris', '2002', '4770002000027', 1.000, 3.49, 0.00, 0, 21, 0.61, 3.49),
    ('1002', '16', 'K1', 'Jonas Jonaitis', '20251201', '10:42:30', 0, 14.18, 14.18, 'LOJ-0001',
     'Vanduo 1,5 l', '2003', '4770002000034', 6.000, 0.45, 0.00, 0, 21, 0.47, 2.70);
