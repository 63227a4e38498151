-- Esquema do banco local (SQLite). O build gera a partir dele o modelo db/prjos-modelo.db,
-- que ModuloConexao copia para a pasta de dados no primeiro uso.
-- Valores em dinheiro usam DECIMAL (afinidade NUMERIC): o texto "12.50" gravado pelo programa
-- vira número, de modo que SUM e getBigDecimal leem o valor certo.

CREATE TABLE tbclientes (
    idcli INTEGER PRIMARY KEY AUTOINCREMENT,
    nomecli TEXT NOT NULL,
    endcli TEXT,
    fonecli TEXT NOT NULL,
    emailcli TEXT,
    whatsappcli TEXT,
    obscli TEXT
);

CREATE TABLE tbprodutos (
    idproduto INTEGER PRIMARY KEY AUTOINCREMENT,
    codigobarras TEXT UNIQUE,
    nome TEXT NOT NULL,
    preco DECIMAL(10,2) NOT NULL,
    estoque INTEGER NOT NULL DEFAULT 0,
    precocusto DECIMAL(10,2) DEFAULT 0
);

CREATE TABLE tboperadores (
    idoperador INTEGER PRIMARY KEY AUTOINCREMENT,
    nome TEXT NOT NULL,
    pin TEXT NOT NULL,
    ativo INTEGER NOT NULL DEFAULT 1,
    nivel TEXT NOT NULL DEFAULT 'comum'
);

CREATE TABLE tbvendas (
    idvenda INTEGER PRIMARY KEY AUTOINCREMENT,
    data TEXT NOT NULL DEFAULT (datetime('now','localtime')),
    total DECIMAL(10,2) NOT NULL,
    formapagamento TEXT,
    operador TEXT,
    idcli INTEGER REFERENCES tbclientes(idcli)
);

CREATE TABLE tbvendas_itens (
    idvenda INTEGER NOT NULL REFERENCES tbvendas(idvenda),
    idproduto INTEGER REFERENCES tbprodutos(idproduto),
    nomeproduto TEXT NOT NULL,
    quantidade INTEGER NOT NULL,
    precounitario DECIMAL(10,2) NOT NULL,
    subtotal DECIMAL(10,2) NOT NULL,
    precocusto DECIMAL(10,2) DEFAULT 0
);

CREATE TABLE tbos (
    idos INTEGER PRIMARY KEY AUTOINCREMENT,
    data TEXT NOT NULL DEFAULT (datetime('now','localtime')),
    idcli INTEGER NOT NULL REFERENCES tbclientes(idcli),
    equipamento TEXT NOT NULL,
    defeito TEXT NOT NULL,
    servico TEXT,
    tecnico TEXT,
    valor DECIMAL(10,2),
    situacao TEXT
);
