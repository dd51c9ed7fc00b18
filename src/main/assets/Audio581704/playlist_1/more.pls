[playlist]
File1=third.mp3
Title1=Third Song
Length1=1
NumberOfEntries=1
Version=2
