^XA
^FO50,50^A0N,40,40^FD%name^FS
^PQ%cant
^XZ
