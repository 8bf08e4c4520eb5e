[level]
0=0 0
[boss]
0=56 28 12 40
