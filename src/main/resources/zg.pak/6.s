3/1.map,/t.png
02,2
d2,2,0
N
I
